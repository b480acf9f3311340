/*
 * Immutable app-update snapshot whose defaults give idle phase, no release, zero progress and
 * checkedAt 0.
 */
package com.ixtevo.fx

import com.ixtevo.fx.security.AppRelease

data class AppUpdateState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val release: AppRelease? = null,
    val progress: Float = 0f,
    val message: String = "Automatic update checks run when the app opens",
    val checkedAt: Long = 0L
)
