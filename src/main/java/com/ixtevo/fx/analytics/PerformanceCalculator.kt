/*
 * Summarizes closed trades into a Performance with counts by profit sign, net result, percentage
 * win rate, profit factor, per-trade expectancy and the deepest realized drawdown from the
 * starting balance.
 */
package com.ixtevo.fx.analytics

import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.dividedBy
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.trading.ClosedTrade
import java.math.BigDecimal

object PerformanceCalculator {
    fun calculate(trades: List<ClosedTrade>, startingBalance: BigDecimal): Performance {
        val wins = trades.filter { it.profit > ZERO }
        val losses = trades.filter { it.profit < ZERO }
        val grossProfit = wins.fold(ZERO) { acc, item -> acc + item.profit }
        // Losses are negated, so grossLoss is positive and net is grossProfit minus grossLoss.
        val grossLoss = losses.fold(ZERO) { acc, item -> acc + (-item.profit) }
        var balance = startingBalance
        var peak = startingBalance
        var drawdown = ZERO
        // Largest drop of the realized balance below its running peak, in order of closing
        trades.sortedBy { it.closedAt }.forEach {
            balance += it.profit
            peak = peak.max(balance)
            // Example: start 1000, then profits +100 and -300, gives peak 1100, balance 800 and
            // drawdown 300.
            drawdown = drawdown.max(peak - balance)
        }
        // compareTo counts zero profits of any scale as breakeven; 3 wins in 4 trades gives a win
        // rate of 75.
        return Performance(
            count = trades.size,
            wins = wins.size,
            losses = losses.size,
            breakeven = trades.count { it.profit.compareTo(ZERO) == 0 },
            net = grossProfit - grossLoss,
            winRate = if (trades.isEmpty()) null else BigDecimal.valueOf(wins.size.toLong()).dividedBy(BigDecimal.valueOf(trades.size.toLong())) * decimal("100"),
            profitFactor = if (grossLoss > ZERO) grossProfit.dividedBy(grossLoss) else null,
            expectancy = if (trades.isEmpty()) null else (grossProfit - grossLoss).dividedBy(BigDecimal.valueOf(trades.size.toLong())),
            maximumRealizedDrawdown = drawdown
        )
    }
}
