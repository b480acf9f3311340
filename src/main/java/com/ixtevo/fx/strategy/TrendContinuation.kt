/*
 * Evaluates a candle series with EMA20/EMA50, RSI14, ATR14 and ADX14 indicators and turns the
 * outcome into a TradeSignal. evaluate runs its guards in a fixed order: history length, zero
 * volatility, excessive volatility, weak trend, then misaligned momentum. Each failed guard
 * returns early with a WAIT, NO_TRADE or WATCH signal and a fixed score. Only a series that passes
 * all of them yields BUY or SELL with entry, stop and target. Every path builds its result through
 * signal, which stamps the strategy id, version and the context's asOf time.
 */
package com.ixtevo.fx.strategy

import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.indicators.Indicators
import java.math.BigDecimal

class TrendContinuation : Strategy {
    override val id = "trend-continuation"
    override val name = "Trend Continuation"
    override val version = "1.0.0"
    override val supportedTimeframes = Timeframe.entries.toSet()
    override val requiredIndicators = setOf("EMA20", "EMA50", "RSI14", "ATR14", "ADX14")

    override fun evaluate(context: StrategyContext): TradeSignal {
        val candles = context.candles
        // This check runs before any indicator is computed, and shorter histories return WAIT with
        // score 0 and no price levels.
        if (candles.size < 60) return signal(context, Decision.WAIT, 0, Regime.UNCERTAIN, listOf("Need 60 completed candles; have ${candles.size}"))
        val closes = candles.map { it.close }
        val ema20 = Indicators.ema(closes, 20).last()!!
        val ema50 = Indicators.ema(closes, 50).last()!!
        val rsi = Indicators.rsi(closes).last()!!
        val atr = Indicators.atr(candles).last()!!
        val adx = Indicators.adx(candles).last()!!
        if (atr <= 0.0) return signal(context, Decision.NO_TRADE, 0, Regime.LOW_VOLATILITY, listOf("No measurable volatility"))
        // This compares ATR with the last close: a close of 1.10 with an ATR of 0.03 gives about
        // 0.027, which is above 0.02, so no trade is made.
        if (atr / closes.last() > 0.02) return signal(context, Decision.NO_TRADE, 0, Regime.HIGH_VOLATILITY, listOf("ATR exceeds 2% of price"))
        if (adx < 20.0) return signal(context, Decision.WATCH, 35, Regime.RANGING, listOf("ADX below trend threshold"))
        // An RSI of exactly 50 fits both ranges, but direction is also settled by the opposing EMA
        // comparisons, so both flags are never true together.
        val bullish = ema20 > ema50 && closes.last() > ema20 && rsi in 50.0..70.0
        val bearish = ema20 < ema50 && closes.last() < ema20 && rsi in 30.0..50.0
        val regime = if (ema20 > ema50) Regime.TRENDING_UP else Regime.TRENDING_DOWN
        if (!bullish && !bearish) return signal(context, Decision.WATCH, 50, regime, listOf("Trend and momentum are not aligned"))
        val entry = BigDecimal.valueOf(closes.last())
        // For example, a close of 1.1000 and an ATR of 0.0020 give a stop distance of 0.0030, so a
        // BUY has its stop at 1.0970 and its target at 1.1060.
        val stopDistance = BigDecimal.valueOf(atr * 1.5)
        val decision = if (bullish) Decision.BUY else Decision.SELL
        val reasons = listOf(
            "EMA20/EMA50 trend aligned",
            "RSI14 momentum confirmed",
            "ADX14 >= 20",
            "Stop: 1.5 ATR; target: 3 ATR",
            "Setup score is a rule score, not profit probability",
        )
        // Stop sits one stop distance away from entry, target twice that distance on the other side.
        fun buy() = signal(context, decision, 75, regime, reasons, entry, entry.subtract(stopDistance), entry.add(stopDistance.multiply("2".decimal())))
        fun sell() = signal(context, decision, 75, regime, reasons, entry, entry.add(stopDistance), entry.subtract(stopDistance.multiply("2".decimal())))
        return if (bullish) buy() else sell()
    }

    /**
     * The price levels default to null, which is what every non-trade decision leaves them as.
     */
    private fun signal(
        context: StrategyContext,
        decision: Decision,
        score: Int,
        regime: Regime,
        reasons: List<String>,
        entry: BigDecimal? = null,
        stop: BigDecimal? = null,
        target: BigDecimal? = null,
    ) = TradeSignal(context.symbol, context.timeframe, decision, score, entry, stop, target, regime, id, version, context.asOf, reasons)
}
