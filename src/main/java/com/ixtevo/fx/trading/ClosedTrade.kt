/*
 * Immutable record of a finished trade, holding its entry and exit prices, open and close times,
 * profit, reason, spread, slippage on each side and order type.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.risk.OrderIntent
import java.math.BigDecimal

/**
 * Commission defaults to null, so callers may leave it out.
 */
data class ClosedTrade(
    val id: String,
    val positionId: String,
    val intent: OrderIntent,
    val entry: BigDecimal,
    val exit: BigDecimal,
    val openedAt: Long,
    val closedAt: Long,
    val profit: BigDecimal,
    val reason: String,
    val initialRisk: BigDecimal,
    val spread: BigDecimal,
    val entrySlippage: BigDecimal,
    val exitSlippage: BigDecimal,
    val orderType: OrderType,
    val commission: BigDecimal? = null,
)
