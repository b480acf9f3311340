/*
 * Immutable user options whose defaults match ExperiencePreferences' fallbacks, so an empty store
 * reads as ExperienceSettings().
 */
package com.ixtevo.fx

data class ExperienceSettings(
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val alerts: Boolean = false,
    val haptics: Boolean = true,
    val sound: Boolean = false,
    val automaticUpdates: Boolean = true,
    val downloadUpdatesOnWifi: Boolean = false,
    val automaticScanner: Boolean = true,
    val autoDetectPair: Boolean = true,
)
