/*
 * Holds an immutable broker session snapshot of balance, positions, pending orders, closed trades
 * and a revision counter.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.decimal
import java.math.BigDecimal
import java.util.UUID

/**
 * Omitted arguments give a random session id, USD, a 10000 starting balance, balance equal to
 * startingBalance, and empty lists.
 */
data class BrokerState(
    val sessionId: String = UUID.randomUUID().toString(),
    val source: DataSource,
    val currency: String = "USD",
    val startingBalance: BigDecimal = decimal("10000"),
    val balance: BigDecimal = startingBalance,
    val positions: List<Position> = emptyList(),
    val orders: List<PendingOrder> = emptyList(),
    val trades: List<ClosedTrade> = emptyList(),
    val revision: Long = 0,
    val createdAt: Long,
    val peakEquity: BigDecimal? = null,
    val processedSignals: List<String>? = null,
)
