/*
 * Groups one symbol's strictly time-ordered ticks into fixed-width candles of first, highest,
 * lowest and last bid, one per bucket that holds at least one tick.
 */
package com.ixtevo.fx.market

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe

object ObservedChart {
    fun candles(ticks: List<Tick>, timeframe: Timeframe): List<Candle> {
        if (ticks.isEmpty()) return emptyList()
        require(ticks.all { it.symbol == ticks.first().symbol && it.source == ticks.first().source && it.provider == ticks.first().provider })
        require(ticks.zipWithNext().all { (a, b) -> a.timestamp < b.timestamp })
        // With a 5-minute timeframe bucketMs is 300000, so a tick at 720000 ms falls in the bucket
        // opening at 600000, whose candle closes at 900000.
        val bucketMs = timeframe.minutes * 60_000L
        // Ticks are grouped by the start of their timeframe bucket, keeping first-seen order.
        return ticks.groupBy { it.timestamp / bucketMs * bucketMs }.map { (openTime, rows) ->
            val prices = rows.map { it.bid.toDouble() }
            Candle(rows.first().symbol, timeframe, prices.first(), prices.max(), prices.min(), prices.last(), rows.size.toLong(), openTime, openTime + bucketMs)
        }
    }
}
