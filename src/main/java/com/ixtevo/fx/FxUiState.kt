package com.ixtevo.fx

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.database.EventEntity
import com.ixtevo.fx.intelligence.ModelOpinion
import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.strategy.TradeSignal
import com.ixtevo.fx.trading.BrokerState

/** Everything the screen shows; TradingEngine replaces it with copies. */
data class FxUiState(
    val account: BrokerState? = null,
    val candles: Map<String, List<Candle>> = emptyMap(),
    val events: List<EventEntity> = emptyList(),
    val sessions: List<BrokerState> = emptyList(),
    val loading: Boolean = true,
    val connection: ConnectionStatus = ConnectionStatus.OFFLINE,
    val quotes: Map<String, Tick> = emptyMap(),
    val lastUpdate: Long? = null,
    val message: String? = null,
    val fatal: Boolean = false,
    val historyBusy: Boolean = false,
    val signals: List<TradeSignal> = emptyList(),
    val opinions: Map<String, ModelOpinion> = emptyMap(),
    val replayResult: String? = null,
    val autoPaper: Boolean = false,
    val autoStatus: String = "Scanning",
    /** Accepted ticks of each symbol, newest last, at most [LIVE_TICKS] each. */
    val liveTicks: Map<String, List<Tick>> = emptyMap(),
    /** Sampled equity of the current session, oldest first. */
    val equity: List<Double> = emptyList(),
)

const val LIVE_TICKS = 3_000
