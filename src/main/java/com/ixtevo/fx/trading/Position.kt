/*
 * Immutable record of an open position: entry price, margin, initial risk, open time, spread,
 * entry slippage and order type.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.risk.OrderIntent
import java.math.BigDecimal

/**
 * Entry commission defaults to null when not given.
 */
data class Position(
    val id: String,
    val intent: OrderIntent,
    val entry: BigDecimal,
    val margin: BigDecimal,
    val initialRisk: BigDecimal,
    val openedAt: Long,
    val spread: BigDecimal,
    val entrySlippage: BigDecimal,
    val orderType: OrderType,
    val entryCommission: BigDecimal? = null,
)
