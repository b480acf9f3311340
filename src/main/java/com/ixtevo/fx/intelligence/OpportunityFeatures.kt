/*
 * Turns the last 120 hourly candles of one symbol into fourteen numbers, a trade side and a list
 * of warnings. extract first rejects unsuitable history. It then computes true range and a 14-bar
 * ATR, and takes a direction from the sign of the 12-versus-26 close trend. Most features are
 * divided by ATR and multiplied by that direction, so rising and falling setups read alike. The
 * reason checks read values by index, so names, values and those checks must change together.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Timeframe
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object OpportunityFeatures {
    /**
     * Labels for the values built in extract, in the same order; index 8 is trend24_96 and index 9
     * is volatility_pips.
     */
    val names = listOf(
        "return1","return4","return12","trend12_26","extension20","range",
        "position20","body","trend24_96","volatility_pips","volatility_ratio",
        "hour_sin","hour_cos","direction"
    )

    fun extract(candles: List<Candle>, asOf: Long): SetupFeatures? {
        if (candles.size < 120) return null
        // Accepts only completed H1 bars of a single symbol with no future closeTime;
        // overlapping bars, or a gap within the last 12 bars, yield no features.
        if (candles.any { it.timeframe != Timeframe.H1 || it.closeTime > asOf || it.closeTime - it.openTime != 3_600_000L }) return null
        if (candles.map { it.symbol }.distinct().size != 1) return null
        if (candles.zipWithNext().any { (previous, next) -> previous.closeTime > next.openTime }) return null
        val recent = candles.takeLast(120)
        if (recent.takeLast(12).zipWithNext().any { (previous, next) -> previous.closeTime != next.openTime }) return null
        val close = recent.map { it.close }
        val last = recent.last()
        // The first bar has no prior close, so its true range is high minus low alone.
        val tr = recent.mapIndexed { index, c ->
            if (index == 0) c.high - c.low
            else maxOf(c.high - c.low, abs(c.high - recent[index - 1].close), abs(c.low - recent[index - 1].close))
        }
        val atr = tr.takeLast(14).average()
        // A zero ATR would make every scaled feature divide by zero, so flat history yields null.
        if (atr <= 0.0) return null
        val recentTrend = close.takeLast(12).average() - close.takeLast(26).average()
        // A trend of exactly zero counts as upward, giving BUY.
        val direction = if (recentTrend >= 0) 1.0 else -1.0
        val priorHigh = recent.takeLast(20).maxOf { it.high }; val priorLow = recent.takeLast(20).minOf { it.low }
        // If the 20-bar high equals the low, the position falls back to the middle, 0.5.
        val rawPosition = if (priorHigh > priorLow) (last.close - priorLow) / (priorHigh - priorLow) else 0.5
        // The hour is mapped onto a circle so that hour 23 and hour 0 sit next to each other.
        val hour = ((last.closeTime / 3_600_000L) % 24).toDouble(); val angle = 2 * PI * hour / 24
        // close[118], close[115] and close[107] are 1, 4 and 12 bars before the last bar (index
        // 119). For example, with direction -1 and ATR 0.0020, a rise from 1.1000 to 1.1010 gives
        // return1 = -0.5.
        val values = listOf(
            (last.close - close[118]) * direction / atr,
            (last.close - close[115]) * direction / atr,
            (last.close - close[107]) * direction / atr,
            direction * recentTrend / atr,
            (last.close - close.takeLast(20).average()) * direction / atr,
            (last.high - last.low) / atr,
            if (direction > 0) rawPosition else 1.0 - rawPosition,
            (last.close - last.open) * direction / atr,
            (close.takeLast(24).average() - close.takeLast(96).average()) * direction / atr,
            atr / last.symbol.pip.toDouble(),
            atr / tr.takeLast(60).average().coerceAtLeast(1e-12),
            sin(angle), cos(angle), direction
        )
        // A zero pip size, for example, gives an infinite volatility_pips and discards the whole
        // vector.
        if (values.any { !it.isFinite() }) return null
        val reasons = buildList {
            if (values[8] <= 0.0) add("Short and longer-horizon trends disagree")
            // This is values[4] taken as an absolute value, so extension in either direction is
            // flagged.
            if (abs((last.close - close.takeLast(20).average()) * direction / atr) > 2.0)
                add("Price is extended more than 2 ATR from its 20-hour mean")
            if ((last.high - last.low) / atr > 2.5) add("Latest candle range exceeds 2.5 ATR")
            if (values[9] !in 1.5..100.0) add("Volatility outside the research bounds")
            // This is 1.2 over atr in pips. An ATR of 8 gives exactly 0.15, so any smaller
            // ATR is flagged.
            if ((1.2 / values[9]) > 0.15) add("Assumed spread consumes over 15% of ATR")
        }
        // An empty reason list is what marks the setup as passed; the gate later uses the ATR,
        // close time and close.
        return SetupFeatures(values, if (direction > 0) Side.BUY else Side.SELL, atr, reasons.isEmpty(), reasons, last.closeTime, last.close)
    }
}
