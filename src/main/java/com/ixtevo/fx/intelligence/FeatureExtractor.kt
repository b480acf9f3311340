/*
 * Turns a candle series into eight features, in the same order as names, scaled by a 14-candle
 * average true range except the 20-candle range position. Returns null for fewer than 60 candles,
 * overlapping candles or a range of zero or less.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.Candle
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object FeatureExtractor {
    val names = listOf(
        "return1_atr", "return4_atr", "return12_atr", "sma12_sma26_atr",
        "close_sma20_atr", "range_atr", "position20", "body_atr"
    )

    fun extract(candles: List<Candle>): List<Double>? {
        if (candles.size < 60) return null
        val recent = candles.takeLast(60)
        // Overlapping candles mean the series is out of order
        if (recent.zipWithNext().any { (a, b) -> a.closeTime > b.openTime }) return null

        val closes = recent.map { it.close }
        val last = recent.last()
        // Average true range over the last 14 candles
        val atr = recent.takeLast(14).mapIndexed { index, candle ->
            val index = recent.size - 14 + index
            max(candle.high - candle.low, max(abs(candle.high - recent[index - 1].close), abs(candle.low - recent[index - 1].close)))
        }.average()
        if (atr <= 0) return null
        val high20 = recent.takeLast(20).maxOf { it.high }
        val low20 = recent.takeLast(20).minOf { it.low }

        // Indices 58, 55 and 47 lie 1, 4 and 12 candles before the last, at 59.
        return listOf(
            (last.close - closes[58]) / atr,
            (last.close - closes[55]) / atr,
            (last.close - closes[47]) / atr,
            (closes.takeLast(12).average() - closes.takeLast(26).average()) / atr,
            (last.close - closes.takeLast(20).average()) / atr,
            (last.high - last.low) / atr,
            if (high20 > low20) (last.close - low20) / (high20 - low20) else .5,
            (last.close - last.open) / atr
        )
    }
}
