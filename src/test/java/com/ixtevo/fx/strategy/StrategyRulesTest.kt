/*
 * Drives TrendContinuation with synthetic hourly EUR/USD candles and ConsensusEngine with
 * hand-made signals. Candles from series have open equal to close, high and low one spread either
 * side, and bar i spans hours i to i+1. The strategy is evaluated at hour 60, the end of the last
 * default bar. Expected stops and targets are rebuilt from Indicators.atr, so they follow that
 * indicator instead of hard-coded levels.
 */
package com.ixtevo.fx.strategy

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.indicators.Indicators
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StrategyRulesTest {
    private val eu = ForexSymbol("EUR", "USD")
    private val hour = 3_600_000L
    /**
     * spread gets the price, so a spread that scales with price gives a proportional range.
     */
    private fun series(n: Int = 60, spread: (Double) -> Double = { 0.0005 }, close: (Int) -> Double) =
        (0 until n).map { val c = close(it); Candle(eu, Timeframe.H1, c, c + spread(c), c - spread(c), c, 1, it * hour, (it + 1) * hour) }
    private fun evaluate(candles: List<Candle>) = TrendContinuation().evaluate(StrategyContext(eu, Timeframe.H1, candles, 60 * hour))
    /**
     * Rises 0.0004 per bar and swings 0.0006 down or up, giving a trend with pullbacks. For i = 0,
     * 1, 2 it returns -0.0006, 0.001 and 0.0002.
     */
    private fun zigzag(i: Int) = 0.0004 * i + 0.0006 * (if (i % 2 == 0) -1 else 1)

    @Test fun trendContinuationDecisions() {
        val buy = series { 1.1 + zigzag(it) }
        val b = evaluate(buy)
        // The stop lies 1.5 ATR of the last bar from entry, and the target lies twice that, 3 ATR,
        // on the other side.
        val atr = BigDecimal.valueOf(Indicators.atr(buy).last()!! * 1.5)
        val entry = BigDecimal.valueOf(buy.last().close)
        assertEquals(listOf(Decision.BUY, 75, Regime.TRENDING_UP, entry, entry - atr, entry + atr * BigDecimal(2), 60 * hour, "trend-continuation"),
            listOf(b.decision, b.setupScore, b.regime, b.entry, b.stopLoss, b.takeProfit, b.timestamp, b.strategyId))
        val sell = series { 1.1 - zigzag(it) }
        val s = evaluate(sell)
        val sEntry = BigDecimal.valueOf(sell.last().close)
        val sAtr = BigDecimal.valueOf(Indicators.atr(sell).last()!! * 1.5)
        // Negating the zigzag mirrors the result: a SELL in a downtrend, with the stop above and
        // the target below.
        assertEquals(listOf(Decision.SELL, Regime.TRENDING_DOWN, sEntry + sAtr, sEntry - sAtr * BigDecimal(2)), listOf(s.decision, s.regime, s.stopLoss, s.takeProfit))
        fun outcome(candles: List<Candle>) = evaluate(candles).let { Triple(it.decision, it.setupScore, it.regime) }
        // The same rising series with its first bar dropped gives WAIT, score zero and UNCERTAIN.
        assertEquals(Triple(Decision.WAIT, 0, Regime.UNCERTAIN), outcome(buy.drop(1)))
        // A flat series with no range counts as low volatility, and a range of 3% of price as high
        // volatility. Both give NO_TRADE.
        assertEquals(Triple(Decision.NO_TRADE, 0, Regime.LOW_VOLATILITY), outcome(series(spread = { 0.0 }) { 1.1 }))
        assertEquals(Triple(Decision.NO_TRADE, 0, Regime.HIGH_VOLATILITY), outcome(series(spread = { it * 0.03 }) { 1.1 + zigzag(it) }))
        // Prices alternating between two levels count as ranging, and a straight rise as trending
        // up. Yet they only reach WATCH, with scores 35 and 50.
        assertEquals(Triple(Decision.WATCH, 35, Regime.RANGING), outcome(series { 1.1 + 0.0005 * (it % 2) }))
        assertEquals(Triple(Decision.WATCH, 50, Regime.TRENDING_UP), outcome(series { 1.1 + 0.001 * it }))
    }

    private fun signal(decision: Decision, id: String = decision.name, score: Int = 60, time: Long = 1) =
        TradeSignal(eu, Timeframe.H1, decision, score, null, null, null, Regime.UNCERTAIN, id, "1", time, listOf("r$id"))

    @Test fun consensusNeedsAgreementWithoutConflict() {
        val engine = ConsensusEngine()
        // Only the two BUYs agree. Their scores 75 and 50 average to 62.5, reported as 62, and
        // their reasons are kept in input order. The WATCH scored 90 is ignored.
        assertEquals(Consensus(Decision.BUY, 62, listOf("ra", "rb")),
            engine.combine(listOf(signal(Decision.BUY, "a", 75), signal(Decision.BUY, "b", 50), signal(Decision.WATCH, "c", 90))))
        assertEquals(Decision.SELL, engine.combine(listOf(signal(Decision.SELL, "a"), signal(Decision.SELL, "b"))).decision)
        // One opposing SELL turns two agreeing BUYs into NO_TRADE.
        assertEquals(Consensus(Decision.NO_TRADE, 0, listOf("Conflicting strategies")),
            engine.combine(listOf(signal(Decision.BUY, "a"), signal(Decision.BUY, "b"), signal(Decision.SELL))))
        val wait = Consensus(Decision.WAIT, 0, listOf("Insufficient strategy agreement"))
        // A lone BUY falls short of the default agreement count, and an empty list gives the same
        // WAIT. A minimum of 1 lets one signal through, and 0 is refused.
        assertEquals(wait, engine.combine(listOf(signal(Decision.BUY), signal(Decision.WAIT))))
        assertEquals(wait, engine.combine(emptyList()))
        assertEquals(Decision.BUY, ConsensusEngine(1).combine(listOf(signal(Decision.BUY))).decision)
        assertThrows(IllegalArgumentException::class.java) { ConsensusEngine(0) }
        // Signals with different timestamps, or with a repeated strategy id, throw instead of
        // being combined.
        assertThrows(IllegalArgumentException::class.java) { engine.combine(listOf(signal(Decision.BUY, "a"), signal(Decision.BUY, "b", time = 2))) }
        assertThrows(IllegalArgumentException::class.java) { engine.combine(listOf(signal(Decision.BUY, "a"), signal(Decision.BUY, "a"))) }
    }
}
