/*
 * Checks PerformanceCalculator.calculate on a hand-traced set of trades with a starting balance of
 * 100, then on edge cases.
 */
package com.ixtevo.fx.analytics

import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.trading.ClosedTrade
import com.ixtevo.fx.trading.OrderType
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test

class PerformanceCalculatorTest {
    private val one = BigDecimal.ONE
    private val intent = OrderIntent(ForexSymbol("EUR", "USD"), Side.BUY, one, one, BigDecimal.TEN)
    /**
     * Only the profit and the closing time vary between trades.
     */
    private fun trade(profit: String, closedAt: Long) =
        ClosedTrade("t", "p", intent, one, one, 0, closedAt, profit.decimal(), "x", one, one, one, one, OrderType.MARKET)

    @Test fun ratiosAndDrawdownInClosingOrder() {
        // In closing order the profits are -10, +30, -25 and 0. Net is -5, and one win in four
        // gives a win rate of 25. Profit factor is 30 / 35 = 0.857142857143 and expectancy is -5 /
        // 4 = -1.25. The balance runs 100, 90, 120, 95, 95, so drawdown is 120 - 95 = 25.
        val p = PerformanceCalculator.calculate(listOf(trade("-25", 3), trade("30", 2), trade("0", 4), trade("-10", 1)), "100".decimal())
        assertEquals(listOf(4, 1, 2, 1), listOf(p.count, p.wins, p.losses, p.breakeven))
        assertEquals(listOf("-5", "25", "0.857142857143", "-1.25", "25"),
            listOf(p.net, p.winRate, p.profitFactor, p.expectancy, p.maximumRealizedDrawdown).map { it!!.stripTrailingZeros().toPlainString() })
        // No trades give null ratios and zero drawdown; a single winning trade with no losses
        // gives a null profit factor.
        val none = PerformanceCalculator.calculate(emptyList(), "100".decimal())
        assertEquals(listOf(null, null, null, "0"), listOf(none.winRate, none.profitFactor, none.expectancy, none.maximumRealizedDrawdown.toPlainString()))
        assertEquals(null, PerformanceCalculator.calculate(listOf(trade("10", 1)), "100".decimal()).profitFactor)
    }
}
