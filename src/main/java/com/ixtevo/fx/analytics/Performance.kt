/*
 * Holds summary statistics for closed trades; the ratio fields are null when their divisor is
 * zero.
 */
package com.ixtevo.fx.analytics

import java.math.BigDecimal

data class Performance(
    val count: Int,
    val wins: Int,
    val losses: Int,
    val breakeven: Int,
    val net: BigDecimal,
    val winRate: BigDecimal?,
    val profitFactor: BigDecimal?,
    val expectancy: BigDecimal?,
    val maximumRealizedDrawdown: BigDecimal
)
