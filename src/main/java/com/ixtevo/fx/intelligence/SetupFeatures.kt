/*
 * Holds one setup's feature values, side, ATR, filter outcome with reasons, and last close.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.Side

data class SetupFeatures(
    val values: List<Double>,
    val side: Side,
    val atr: Double,
    val technicalPassed: Boolean,
    val reasons: List<String>,
    val closeTime: Long,
    val close: Double
)
