/*
 * Immutable pair of BigDecimal stop and target levels, with a reason.
 */
package com.ixtevo.fx.trading

import java.math.BigDecimal

data class ExitAdjustment(
    val stop: BigDecimal,
    val target: BigDecimal,
    val reason: String,
)
