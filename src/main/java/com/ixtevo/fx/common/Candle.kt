/*
 * Candle bar that validates itself when constructed, throwing IllegalArgumentException when any
 * rule fails.
 */
package com.ixtevo.fx.common

/** OHLCV bar. Prices are positive and finite; low <= open/close <= high. */
data class Candle(
    val symbol: ForexSymbol,
    val timeframe: Timeframe,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val volume: Long,
    val openTime: Long,
    val closeTime: Long,
) {
    init {
        // NaN, infinities and zero prices all fail here.
        require(listOf(open, high, low, close).all { it.isFinite() && it > 0.0 })
        require(high >= maxOf(open, close) && low <= minOf(open, close) && high >= low)
        // Equal open and close times are rejected.
        require(closeTime > openTime && volume >= 0)
    }
}
