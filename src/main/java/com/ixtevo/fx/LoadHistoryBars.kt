package com.ixtevo.fx

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe
import kotlinx.coroutines.CancellationException

/**
 * Asks for 500 H1 bars up to now; any failure but cancellation yields an empty list.
 */
suspend fun TradingEngine.loadHistoryBars(symbol: ForexSymbol): List<Candle> =
    runCatching { provider.history(symbol, Timeframe.H1, System.currentTimeMillis(), 500) }
        .onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
