/*
 * Pairs a symbol with its setup, model estimate and calibration bin.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.ForexSymbol
import kotlin.math.roundToInt

data class Opportunity(
    val symbol: ForexSymbol,
    val setup: SetupFeatures?,
    val estimate: Double?,
    val calibration: CalibrationBin?,
    val inDistribution: Boolean,
    val explanation: String,
    val selectedByModel: Boolean = false
) {
    /**
     * A missing estimate ranks 0, and an estimate of 0.637 becomes 64.
     */
    val rankScore: Int get() = ((estimate ?: 0.0) * 100).roundToInt()
}
