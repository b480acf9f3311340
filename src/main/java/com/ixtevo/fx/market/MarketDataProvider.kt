/*
 * Declares what a market data source exposes: a connection lifecycle whose state is observable
 * through status, symbol subscriptions, candle history lookups, and a tick stream.
 */
package com.ixtevo.fx.market

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface MarketDataProvider {
    val id: String
    val source: DataSource
    val status: StateFlow<ConnectionStatus>
    suspend fun connect()
    suspend fun disconnect()
    suspend fun subscribe(symbols: Set<ForexSymbol>)
    suspend fun unsubscribe(symbols: Set<ForexSymbol>)
    suspend fun history(symbol: ForexSymbol, timeframe: Timeframe, before: Long, limit: Int): List<Candle>
    /**
     * SharedFlow lets several collectors observe the same ticks.
     */
    val ticks: SharedFlow<Tick>
}
