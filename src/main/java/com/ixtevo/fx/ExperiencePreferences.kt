/*
 * Reads the app-private "experience" SharedPreferences once, at construction, into a
 * MutableStateFlow and exposes it read-only as state. update writes every field back under keys
 * named like the properties, then publishes the new settings to collectors. The read defaults
 * repeat those of ExperienceSettings.
 */
package com.ixtevo.fx

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ExperiencePreferences(context: Context) {
    private val disk: SharedPreferences = context.getSharedPreferences("experience", Context.MODE_PRIVATE)
    private val current = MutableStateFlow(
        ExperienceSettings(
            // An unknown or missing stored theme falls back to SYSTEM
            theme = runCatching { ThemeChoice.valueOf(disk.getString("theme", ThemeChoice.SYSTEM.name)!!) }
                .getOrDefault(ThemeChoice.SYSTEM),
            alerts = disk.getBoolean("alerts", false),
            haptics = disk.getBoolean("haptics", true),
            sound = disk.getBoolean("sound", false),
            automaticUpdates = disk.getBoolean("automaticUpdates", true),
            downloadUpdatesOnWifi = disk.getBoolean("downloadUpdatesOnWifi", false),
            automaticScanner = disk.getBoolean("automaticScanner", true),
            autoDetectPair = disk.getBoolean("autoDetectPair", true),
        ),
    )
    /**
     * Only update changes this value. Edits made to the file elsewhere after construction are not
     * seen.
     */
    val state: StateFlow<ExperienceSettings> = current.asStateFlow()

    fun update(settings: ExperienceSettings) {
        // apply commits to memory at once and writes to disk in the background, so this call does
        // not block the caller.
        disk.edit().putString("theme", settings.theme.name).putBoolean("alerts", settings.alerts)
            .putBoolean("haptics", settings.haptics).putBoolean("sound", settings.sound)
            .putBoolean("automaticUpdates", settings.automaticUpdates)
            .putBoolean("downloadUpdatesOnWifi", settings.downloadUpdatesOnWifi)
            .putBoolean("automaticScanner", settings.automaticScanner)
            .putBoolean("autoDetectPair", settings.autoDetectPair)
            .apply()
        // Collectors see the change at once, even while the disk write is pending. An equal
        // settings object emits nothing, because StateFlow skips equal values.
        current.value = settings
    }
}
