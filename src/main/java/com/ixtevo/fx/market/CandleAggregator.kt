/*
 * Folds ticks into per-symbol candles priced by bid, and returns the previous candle when a tick
 * starts a later period.
 */
package com.ixtevo.fx.market

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe

class CandleAggregator(private val timeframe: Timeframe) {
    private val forming = mutableMapOf<String, Candle>()
    fun accept(tick: Tick): Candle? {
        val duration = timeframe.minutes * 60_000L
        // Floors the timestamp to the period start. With a 60-minute timeframe, duration is
        // 3,600,000 ms and a tick at 7,300,000 opens at 7,200,000.
        val openTime = tick.timestamp / duration * duration
        val mid = tick.bid.toDouble()
        val current = forming[tick.symbol.code]
        // Ticks older than the forming candle are dropped.
        if (current != null && openTime < current.openTime) return null
        val next = if (current == null || current.openTime != openTime) Candle(tick.symbol, timeframe, mid, mid, mid, mid, 1, openTime, openTime + duration) else current.copy(high = maxOf(current.high, mid), low = minOf(current.low, mid), close = mid, volume = current.volume + 1)
        forming[tick.symbol.code] = next
        return if (current != null && current.openTime < openTime) current else null
    }
}
