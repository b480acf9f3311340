package com.ixtevo.fx

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe

/**
 * Asks for 500 H1 bars up to now; any failure yields an empty list.
 */
suspend fun TradingEngine.loadHistoryBars(symbol: ForexSymbol): List<Candle> =
    runCatching { provider.history(symbol, Timeframe.H1, System.currentTimeMillis(), 500) }
        .getOrDefault(emptyList())
