/*
 * Candles for one symbol and timeframe as of a given time. Construction fails unless every candle
 * matches both, has closed by asOf, and closes no later than the next candle opens.
 */
package com.ixtevo.fx.strategy

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe

data class StrategyContext(
    val symbol: ForexSymbol,
    val timeframe: Timeframe,
    val candles: List<Candle>,
    val asOf: Long,
) {
    init {
        require(candles.all { it.symbol == symbol && it.timeframe == timeframe && it.closeTime <= asOf })
        require(candles.zipWithNext().all { it.first.closeTime <= it.second.openTime })
    }
}
