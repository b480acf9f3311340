/*
 * Carries a calibration bin's bounds, sample count and optional observed win rate.
 */
package com.ixtevo.fx.intelligence

data class CalibrationBin(
    val lower: Double,
    val upper: Double,
    val count: Int,
    val observedWinRate: Double?
)
