/*
 * Tests PaperReplay and HistoricalReplay on flat H1 bars and a fake strategy whose signal depends
 * only on how many bars it is given. Bar i spans hours i to i + 1, with open and close at 1.1. The
 * strategy returns its decision at exactly 60 bars and WAIT otherwise, with entry 1.1 and a stop
 * that defaults to 1.098. It reports the bar count as its setup score, so each test can tell which
 * bars the replay showed it.
 */
package com.ixtevo.fx.backtest

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.strategy.Decision
import com.ixtevo.fx.strategy.Strategy
import com.ixtevo.fx.strategy.StrategyContext
import com.ixtevo.fx.strategy.TradeSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ReplayTest {
    private val eu = ForexSymbol("EUR", "USD")
    private val hour = 3_600_000L
    private fun bar(i: Int, high: Double = 1.1005, low: Double = 1.0995, s: ForexSymbol = eu, tf: Timeframe = Timeframe.H1) =
        Candle(s, tf, 1.1, high, low, 1.1, 1, i * hour, (i + 1) * hour)
    private fun bars(n: Int) = List(n) { bar(it) }

    /** Signals [decision] once, when it sees 60 bars; reports the bars it saw as the score. */
    private fun strategy(decision: Decision, stop: String = "1.098") = object : Strategy {
        override val id = "fake"
        override val name = "fake"
        override val version = "1"
        override val requiredIndicators = emptySet<String>()
        override val supportedTimeframes = setOf(Timeframe.H1)
        override fun evaluate(context: StrategyContext) = TradeSignal(eu, Timeframe.H1, if (context.candles.size == 60) decision else Decision.WAIT,
            context.candles.size, "1.1".decimal(), stop.decimal(), null, Regime.UNCERTAIN, id, version, context.asOf, emptyList())
    }

    @Test fun paperReplayExitsPessimisticallyWithinABar() {
        // The 62nd bar reaches both 1.105 and 1.095, beyond the stop and the target on either
        // side.
        val candles = bars(61) + bar(61, 1.105, 1.095)
        listOf(Decision.BUY to "1.09498", Decision.SELL to "1.10514").forEach { (decision, exit) ->
            val result = PaperReplay().run(candles, strategy(decision))
            val trade = result.account.trades.single()
            // When one bar touches both levels, the stop loss is taken, for buys and sells alike.
            assertEquals(decision.name, "Stop loss", trade.reason)
            assertEquals(exit.decimal(), trade.exit)
            assertEquals("0.24".decimal(), trade.intent.lots)
        }
        val buy = PaperReplay().run(candles, strategy(Decision.BUY)).account.trades.single()
        // The buy fills at 1.10014 instead of the signal's 1.1. It keeps the 0.002 stop distance
        // and places the target at twice that distance, 0.004 above entry.
        assertEquals(listOf("1.10014", "1.09814", "1.10414"), listOf(buy.entry, buy.intent.stopLoss, buy.intent.takeProfit).map { it.toPlainString() })
    }

    @Test fun paperReplayClosesAtTheEndAndCountsRejections() {
        val open = PaperReplay().run(bars(61), strategy(Decision.BUY))
        // A position still open after the last bar is closed as a manual close.
        assertEquals(listOf("Manual close" to "1.09998"), open.account.trades.map { it.reason to it.exit.toPlainString() })
        assertEquals(61 to 0, open.bars to open.rejected)
        // A stop at 0.1 counts as one rejection rather than a trade.
        val tooWide = PaperReplay().run(bars(61), strategy(Decision.BUY, "0.1"))
        assertEquals(0 to 1, tooWide.account.trades.size to tooWide.rejected)
        // Sixty bars are refused. So are a non-USD quote without a conversion series, a bar from
        // another timeframe and a bar whose time repeats.
        assertThrows(IllegalArgumentException::class.java) { PaperReplay().run(bars(60), strategy(Decision.BUY)) }
        val eg = ForexSymbol("EUR", "GBP")
        val thrown = assertThrows(IllegalArgumentException::class.java) { PaperReplay().run(List(61) { bar(it, s = eg) }, strategy(Decision.BUY)) }
        assertEquals("Historical conversion series required for non-USD quotes", thrown.message)
        assertThrows(IllegalArgumentException::class.java) { PaperReplay().run(bars(60) + bar(60, tf = Timeframe.M1), strategy(Decision.BUY)) }
        assertThrows(IllegalArgumentException::class.java) { PaperReplay().run(bars(61) + bar(60), strategy(Decision.BUY)) }
    }

    @Test fun historicalReplaySignalsSeeOnlyClosedBars() {
        // Each signal sees one more closed bar than the last: scores 1, 2 and 3, with timestamps
        // at each bar's close.
        val signals = HistoricalReplay().signals(bars(3), strategy(Decision.WAIT))
        assertEquals(listOf(1, 2, 3), signals.map { it.setupScore })
        assertEquals(listOf(hour, 2 * hour, 3 * hour), signals.map { it.timestamp })
        // A bar whose time goes backwards is refused.
        assertThrows(IllegalArgumentException::class.java) { HistoricalReplay().signals(bars(2) + bar(1), strategy(Decision.WAIT)) }
    }
}
