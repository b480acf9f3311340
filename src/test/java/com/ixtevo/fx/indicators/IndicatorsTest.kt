/*
 * Checks Indicators against hand-worked values on short series. The cases cover the leading nulls
 * while a period warms up, argument validation, and edge cases such as zero ranges and zero
 * divisors. The near helper requires nulls in the same places and all other values within 1e-9.
 */
package com.ixtevo.fx.indicators

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class IndicatorsTest {
    private val eu = ForexSymbol("EUR", "USD")
    private fun candle(h: Double, l: Double, c: Double, i: Int = 0) = Candle(eu, Timeframe.H1, c, h, l, c, 1, i * 10L, i * 10L + 10)
    private val bars = listOf(candle(1.2, 1.0, 1.1), candle(1.15, 1.12, 1.13, 1), candle(1.3, 1.25, 1.28, 2), candle(1.0, 0.9, 0.95, 3))
    private fun near(expected: List<Double?>, actual: List<Double?>) {
        assertEquals(expected.map { it == null }, actual.map { it == null })
        expected.zip(actual).forEach { (e, a) -> if (e != null) assertEquals(e, a!!, 1e-9) }
    }

    @Test fun averagesAndTheirWarmUp() {
        near(listOf(null, 1.5, 2.5, 3.5), Indicators.sma(listOf(1.0, 2.0, 3.0, 4.0), 2))
        // The EMA starts from the mean of the first period, 3.0, then weights each new value by
        // 2/3: 2/3·6 + 1/3·3 = 5, and 2/3·1 + 1/3·5 = 7/3.
        near(listOf(null, 3.0, 5.0, 7.0 / 3), Indicators.ema(listOf(2.0, 4.0, 6.0, 1.0), 2))
        assertThrows(IllegalArgumentException::class.java) { Indicators.sma(listOf(1.0), 0) }
        assertThrows(IllegalArgumentException::class.java) { Indicators.ema(listOf(1.0, Double.NaN), 1) }
        val bands = Indicators.bollinger(listOf(1.0, 2.0, 3.0), 3)
        assertNull(bands[1])
        // The mean is 2 and the deviation sqrt(2/3) divides by n, not n-1, with the default width
        // of 2.
        assertEquals(2 - 2 * sqrt(2.0 / 3), bands[2]!!.lower, 1e-12)
        assertEquals(2 + 2 * sqrt(2.0 / 3), bands[2]!!.upper, 1e-12)
        assertThrows(IllegalArgumentException::class.java) { Indicators.bollinger(listOf(1.0), 1, 0.0) }
        // The 10% and -100% are changes from 100 and from 110; the last value is null because the
        // previous value is 0.
        near(listOf(null, 10.0, -100.0, null), Indicators.roc(listOf(100.0, 110.0, 0.0, 5.0), 1))
    }

    @Test fun rsiUsesWilderSmoothingAndEdgeValues() {
        // Changes are +2, -1, +2. The first averages are gain 1 and loss 0.5, so RS 2 and RSI
        // 200/3; Wilder smoothing then gives gain 1.5 and loss 0.25, so RS 6 and RSI 600/7.
        near(listOf(null, null, 200.0 / 3, 600.0 / 7), Indicators.rsi(listOf(1.0, 3.0, 2.0, 4.0), 2))
        near(listOf(null, null, 100.0), Indicators.rsi(listOf(1.0, 2.0, 3.0), 2))
        near(listOf(null, null, 0.0), Indicators.rsi(listOf(3.0, 2.0, 1.0), 2))
        near(listOf(null, null, 50.0), Indicators.rsi(listOf(1.0, 1.0, 1.0), 2))
        assertEquals(emptyList<Double?>(), Indicators.rsi(emptyList()))
    }

    @Test fun rangesUseThePreviousClose() {
        // The first bar has no previous close, so its range is 0.2; the last bar runs from a low
        // of 0.9 to the prior close of 1.28, giving 0.38.
        near(listOf(0.2, 0.05, 0.17, 0.38), Indicators.trueRange(bars))
        // The ATR starts at the mean of the first two ranges, 0.125, then (0.125 + 0.17)/2 =
        // 0.1475 and (0.1475 + 0.38)/2 = 0.26375.
        near(listOf(null, 0.125, 0.1475, 0.26375), Indicators.atr(bars, 2))
        // Over bars 0-1 the high is 1.2 and the low 1.0, so a close of 1.13 gives 65; a bar with
        // zero range gives 50.
        near(listOf(null, 65.0, 800.0 / 9, 12.5), Indicators.stochastic(bars, 2))
        near(listOf(50.0), Indicators.stochastic(listOf(candle(1.1, 1.1, 1.1)), 1))
    }

    @Test fun macdSignalLinesUpWithTheFirstLine() {
        val m = Indicators.macd(listOf(1.0, 2.0, 4.0, 8.0, 16.0, 32.0), 2, 3, 2)
        assertNull(m[1])
        assertNull(m[2]!!.signal)
        // The line starts at index 2, once the period-3 EMA exists, and the period-2 signal first
        // appears at index 3 as the mean of the first two line values.
        val signal = (m[2]!!.line + m[3]!!.line) / 2
        assertEquals(signal, m[3]!!.signal!!, 1e-12)
        assertEquals(m[3]!!.line - signal, m[3]!!.histogram!!, 1e-12)
        assertThrows(IllegalArgumentException::class.java) { Indicators.macd(listOf(1.0), 3, 3, 2) }
    }

    @Test fun adxStartsAfterTwoPeriods() {
        val rising = (0 until 8).map { candle(1.005 + it * 0.01, 0.995 + it * 0.01, 1.0 + it * 0.01, it) }
        // Each bar rises by 0.01 with no downward move, so DX is 100 and ADX first appears at
        // index 5, which is 2·3 - 1.
        near(listOf(null, null, null, null, null, 100.0, 100.0, 100.0), Indicators.adx(rising, 3))
        near(listOf(null, null, null, null, null, 0.0), Indicators.adx(List(6) { candle(1.1, 1.0, 1.05, it) }, 3))
        assertEquals(emptyList<Double?>(), Indicators.adx(emptyList()))
    }
}
