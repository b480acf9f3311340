/*
 * Decides whether an automatic paper entry may go ahead and builds its order. waitingReason
 * returns the first blocking reason, or null when a new entry on the given side is allowed.
 * assisted then sets an ATR-based stop and target and sizes the lots through PositionSizing.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.risk.PositionSizing
import com.ixtevo.fx.risk.RiskManager
import java.math.BigDecimal

object AutoScanPolicy {
    const val MAX_TRADES = 3
    const val INTERVAL_MS = 60_000L

    fun waitingReason(account: BrokerState, side: Side, now: Long, scanAt: Long, lastAttempt: Long): String? {
        if (account.positions.size + account.orders.size >= MAX_TRADES) return "Three slots occupied (positions + pending orders)"
        // Any position or order on the other side blocks entry until it closes.
        if (account.positions.any { it.intent.side != side } || account.orders.any { it.intent.side != side }) {
            return "Waiting for existing opposing exposure to close"
        }
        val lastClosed = account.trades.maxOfOrNull { it.closedAt } ?: 0L
        // The scan must be newer than both the last attempt and the last close, and at most 90
        // seconds old.
        if (scanAt <= maxOf(lastAttempt, lastClosed) || now - scanAt !in 0L..90_000L) return "Waiting for a new online scan"
        if (lastAttempt > 0L && now - lastAttempt < INTERVAL_MS) return "Entry cooldown · one attempt per minute"
        if (lastClosed > 0L && now - lastClosed < INTERVAL_MS) return "Close cooldown · rescan before replacement"
        return null
    }

    fun assisted(tick: Tick, side: Side, atr: Double, equity: BigDecimal, id: String, score: Int): OrderIntent {
        require(atr.isFinite() && atr > 0)
        val entry = RiskManager().executionPrice(side, tick)
        // ATR 0.0010 on a buy at 1.10000 gives SL 1.09850 and TP 1.10300.
        val distance = atr.toBigDecimal().multiply(decimal("1.5"))
        val stop = if (side == Side.BUY) entry.subtract(distance) else entry.add(distance)
        val target = if (side == Side.BUY) entry.add(distance.multiply(decimal("2"))) else entry.subtract(distance.multiply(decimal("2")))
        val lots = PositionSizing.lots(equity, decimal("0.5"), entry, stop, tick.symbol, BigDecimal.ONE, tick.symbol.pip.multiply(decimal("0.2")))
        return OrderIntent(tick.symbol, side, lots, stop, target, "scanner-auto-paper", "1.0.0", score, Timeframe.H1, Regime.UNCERTAIN, "Fresh scanner candidate; assisted 1.5 ATR SL / 3 ATR TP; 0.5% target risk", id)
    }
}
