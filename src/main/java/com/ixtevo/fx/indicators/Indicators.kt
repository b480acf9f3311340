/*
 * Computes technical indicators over price series and candles, returning lists aligned index for
 * index with the input, where null marks positions without enough history. Simple, exponential and
 * Wilder averages are the building blocks: rsi, atr and adx smooth per-step values with wilder,
 * bollinger builds on sma, and macd chains three ema passes. Series built from consecutive pairs
 * get a leading null so they stay aligned with the input.
 */
package com.ixtevo.fx.indicators

import com.ixtevo.fx.common.Candle
import kotlin.math.abs
import kotlin.math.sqrt

object Indicators {
    private fun check(values: List<Double>, period: Int) {
        // Throws IllegalArgumentException for a non-positive period or any NaN or infinite value;
        // an empty list passes.
        require(period > 0 && values.all { it.isFinite() })
    }

    fun sma(values: List<Double>, period: Int): List<Double?> {
        check(values, period)
        // With period 3, index 1 has end 2 and yields null, while index 2 averages values 0
        // through 2.
        return values.indices.map { index -> val end = index + 1; if (end < period) null else values.subList(end - period, end).average() }
    }

    fun ema(values: List<Double>, period: Int): List<Double?> {
        check(values, period); var previous: Double? = null
        return values.indices.map { index -> val value = index + 1; when {
            value < period -> null
            // The first full window seeds the average with its simple mean, so previous is set
            // before any later index reads it. After that the weight is 2/(period+1): period 9
            // gives 0.2, so each step keeps 0.8 of previous and adds 0.2 of the value.
            value == period -> values.take(period).average().also { previous = it }
            else -> { val multiplier = 2.0 / (period + 1); values[index].let { v -> previous!!.times(1 - multiplier) + v * multiplier }.also { previous = it } }
        } }
    }

    // Wilder's smoothing, seeded with the simple average of the first period values.
    private fun wilder(values: List<Double>, period: Int): List<Double?> {
        check(values, period); var previous: Double? = null
        // Each step keeps (period-1)/period of the previous result: with period 14, that is 13/14
        // of previous plus 1/14 of the new value.
        return values.indices.map { index -> val end = index + 1; previous = if (end < period) null else if (end == period) values.take(period).average() else ((previous!! * (period - 1)) + values[index]) / period; previous }
    }

    fun rsi(values: List<Double>, period: Int = 14): List<Double?> {
        check(values, period); if (values.isEmpty()) return emptyList()
        // There is one change fewer than there are values, so the result gets a leading null to
        // match input positions.
        val changes = values.zipWithNext { a, b -> b - a }
        val gains = wilder(changes.map { maxOf(0.0, it) }, period); val losses = wilder(changes.map { maxOf(0.0, -it) }, period)
        // Equal zero gains and losses give 50, and zero losses give 100. Gains 2 and losses 1 give
        // 100 - 100/3 ≈ 66.67.
        return listOf<Double?>(null) + gains.indices.map { index -> val g = gains[index]; val l = losses[index]; if (g == null || l == null) null else if (g == 0.0 && l == 0.0) 50.0 else if (l == 0.0) 100.0 else 100 - 100 / (1 + g / l) }
    }

    /**
     * The first candle has no previous close, so its range is just high minus low.
     */
    fun trueRange(candles: List<Candle>): List<Double> = candles.mapIndexed { index, candle -> if (index == 0) candle.high - candle.low else maxOf(candle.high - candle.low, abs(candle.high - candles[index - 1].close), abs(candle.low - candles[index - 1].close)) }
    fun atr(candles: List<Candle>, period: Int = 14): List<Double?> = wilder(trueRange(candles), period)

    data class Bands(val lower: Double, val middle: Double, val upper: Double)
    fun bollinger(values: List<Double>, period: Int = 20, deviations: Double = 2.0): List<Bands?> {
        require(deviations.isFinite() && deviations > 0.0); val middle = sma(values, period)
        // The band width uses the population deviation (dividing by period). The window start is
        // never negative because mean is non-null only once index+1 reaches period.
        return middle.indices.map { index -> val mean = middle[index] ?: return@map null; val window = values.subList(index + 1 - period, index + 1); val width = sqrt(window.sumOf { (it - mean) * (it - mean) } / period) * deviations; Bands(mean - width, mean, mean + width) }
    }

    fun roc(values: List<Double>, period: Int = 12): List<Double?> {
        check(values, period)
        // Returns null when the base value is zero. For example, 110 against 100 gives 10.
        return values.indices.map { index -> if (index < period || values[index - period] == 0.0) null else (values[index] / values[index - period] - 1) * 100 }
    }

    data class Macd(val line: Double, val signal: Double?, val histogram: Double?)
    fun macd(values: List<Double>, fast: Int = 12, slow: Int = 26, signal: Int = 9): List<Macd?> {
        require(fast < slow && signal > 0); val fastEma = ema(values, fast); val slowEma = ema(values, slow)
        val lines = values.indices.map { if (fastEma[it] != null && slowEma[it] != null) fastEma[it]!! - slowEma[it]!! else null }
        val signalValues = ema(lines.filterNotNull(), signal)
        /**
         * The signal EMA runs on the compacted non-null lines, which begin at index slow-1, so
         * index minus (slow-1) maps back: with slow 26, index 25 reads signalValues[0].
         */
        return lines.mapIndexed { index, line -> if (line == null) null else { val s = signalValues[index - slow + 1]; Macd(line, s, s?.let { line - it }) } }
    }

    fun stochastic(candles: List<Candle>, period: Int = 14): List<Double?> {
        require(period > 0)
        // A flat window, where high equals low, returns the midpoint 50.
        return candles.indices.map { index -> val end = index + 1; if (end < period) null else { val window = candles.subList(end - period, end); val low = window.minOf { it.low }; val high = window.maxOf { it.high }; if (high == low) 50.0 else 100 * (candles[index].close - low) / (high - low) } }
    }

    fun adx(candles: List<Candle>, period: Int = 14): List<Double?> {
        require(period > 0); if (candles.isEmpty()) return emptyList()
        // Each pair holds the up move and the down move. Only the larger one counts, and only when
        // it is positive.
        val directional = candles.zipWithNext { previous, current -> current.high - previous.high to previous.low - current.low }
        val plus = wilder(directional.map { (up, down) -> if (up > down && up > 0) up else 0.0 }, period)
        val minus = wilder(directional.map { (up, down) -> if (down > up && down > 0) down else 0.0 }, period)
        val dx = plus.indices.map { index -> val p = plus[index]; val m = minus[index]; if (p == null || m == null) null else if (p + m == 0.0) 0.0 else 100 * abs(p - m) / (p + m) }
        val averaged = wilder(dx.filterNotNull(), period)
        // The first non-null dx sits at index period-1, hence the offset. The leading null
        // realigns the result to the candles.
        return listOf<Double?>(null) + dx.mapIndexed { index, value -> if (value == null) null else averaged[index - period + 1] }
    }
}
