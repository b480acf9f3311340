/*
 * Stores broker sessions, their events, decisions, equity samples, closed trades and candles
 * through the Room DAO. Each domain object is kept as Gson JSON next to the columns used for
 * lookups. Session state is read back through decode, which patches older JSON before it is
 * mapped. Writes that touch several tables run inside withTransaction, so they either all commit
 * or all roll back. commit only applies a Transition while the stored revision still equals that
 * of the state the caller last read or created.
 */
package com.ixtevo.fx.database

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.trading.BrokerState
import com.ixtevo.fx.trading.Transition
import java.util.UUID

class TradingRepository(
    private val database: TradingDatabase
) {
    private val gson = Gson()
    /**
     * Fetched from the database on every access rather than held in a field.
     */
    private val dao: TradingDao get() = database.tradingDao()

    /**
     * Parses to a JSON tree first so that missing intent properties can be added before Gson maps
     * the tree onto BrokerState. An array that is absent is skipped by the safe call.
     */
    private fun decode(json: String): BrokerState {
        val root = JsonParser.parseString(json).asJsonObject
        // Older stored states lack these intent fields; fill in defaults before deserializing.
        listOf("positions", "orders", "trades").forEach { arrayName ->
            root.getAsJsonArray(arrayName)?.forEach { element ->
                val intent = element.asJsonObject.getAsJsonObject("intent")
                if (!intent.has("timeframe")) intent.addProperty("timeframe", "M1")
                if (!intent.has("regime")) intent.addProperty("regime", "UNCERTAIN")
                if (!intent.has("entryReason")) intent.addProperty("entryReason", "Legacy manual order")
            }
        }
        return gson.fromJson(root, BrokerState::class.java)
    }

    suspend fun latest(): BrokerState? {
        // Returns null when the DAO has no latest session row.
        val state = dao.latest()?.let { decode(it.stateJson) } ?: return null
        // Every call writes all of the restored state's trades as trade records again, keyed by
        // trade id, under that state's session and source.
        dao.insertTrades(
            state.trades.map {
                TradeRecordEntity(
                    id = it.id,
                    sessionId = state.sessionId,
                    symbol = it.intent.symbol.code,
                    strategyId = it.intent.strategyId,
                    strategyVersion = it.intent.strategyVersion,
                    source = state.source.name,
                    closedAt = it.closedAt,
                    tradeJson = gson.toJson(it)
                )
            }
        )
        return state
    }

    /**
     * Each session row goes through decode, so older rows get the same defaults that latest
     * applies.
     */
    suspend fun sessions(): List<BrokerState> = dao.sessions().map { decode(it.stateJson) }

    suspend fun events(sessionId: String): List<EventEntity> = dao.events(sessionId)

    suspend fun decision(record: DecisionEntity): Long = dao.insertDecision(record)

    suspend fun equity(sessionId: String): List<EquityEntity> = dao.equity(sessionId)

    suspend fun sample(record: EquityEntity) {
        dao.insertEquity(record)
    }

    /**
     * Inserts and trims share one transaction. Trimming runs once per distinct symbol and
     * timeframe pair, so three EURUSD M1 candles plus one EURUSD H1 candle lead to two trim calls.
     */
    suspend fun saveCandles(candles: List<Candle>, source: DataSource, provider: String) {
        database.withTransaction {
            candles.forEach {
                dao.insertCandle(
                    CandleEntity(
                        symbol = it.symbol.code,
                        timeframe = it.timeframe.name,
                        source = source.name,
                        provider = provider,
                        openTime = it.openTime,
                        candleJson = gson.toJson(it)
                    )
                )
            }
            // Pairs keep the timeframe enum, and its name is passed to the DAO.
            val keys = candles.map { it.symbol.code to it.timeframe }.distinct()
            keys.forEach { (symbol, timeframe) ->
                dao.trimCandles(symbol, timeframe.name, source.name, provider)
            }
        }
    }

    suspend fun candles(source: DataSource, provider: String): List<Candle> =
        dao.candles(source.name, provider).map {
            // Candles come back in whatever order the DAO query returns them.
            gson.fromJson(it.candleJson, Candle::class.java)
        }

    /**
     * Single-candle variant of saveCandles that trims after each insert.
     */
    suspend fun saveCandle(candle: Candle, source: DataSource, provider: String) {
        database.withTransaction {
            dao.insertCandle(
                CandleEntity(
                    symbol = candle.symbol.code,
                    timeframe = candle.timeframe.name,
                    source = source.name,
                    provider = provider,
                    openTime = candle.openTime,
                    candleJson = gson.toJson(candle)
                )
            )
            dao.trimCandles(
                candle.symbol.code,
                candle.timeframe.name,
                source.name,
                provider
            )
        }
    }

    /**
     * The session row and its SESSION_CREATED event are written together. The event detail joins
     * source, currency and starting balance with spaces.
     */
    suspend fun create(state: BrokerState) {
        database.withTransaction {
            dao.insertSession(
                SessionEntity(
                    id = state.sessionId,
                    createdAt = state.createdAt,
                    revision = state.revision,
                    stateJson = gson.toJson(state)
                )
            )
            dao.insertEvents(
                listOf(
                    EventEntity(
                        UUID.randomUUID().toString(),
                        state.sessionId,
                        state.createdAt,
                        "SESSION_CREATED",
                        "${state.source} ${state.currency} ${state.startingBalance}"
                    )
                )
            )
        }
    }

    suspend fun commit(previous: BrokerState, transition: Transition) {
        database.withTransaction {
            // Throws IllegalArgumentException inside the transaction, which rolls it back. For
            // example, previous revision 4 with new revision 5 passes, while new revision 4 is
            // rejected.
            require(
                previous.sessionId == transition.state.sessionId &&
                    transition.state.revision > previous.revision
            )
            // Returns the number of updated rows. It is 0 when the stored revision no longer
            // equals previous.revision.
            val updated = dao.compareAndSet(
                id = previous.sessionId,
                expected = previous.revision,
                next = transition.state.revision,
                json = gson.toJson(transition.state)
            )
            // A failure here throws IllegalStateException, so the events and trades below are
            // never written.
            check(updated == 1) { "Concurrent state modification; execution stopped" }
            dao.insertEvents(
                transition.events.map {
                    EventEntity(
                        it.id,
                        previous.sessionId,
                        it.timestamp,
                        it.action,
                        it.detail
                    )
                }
            )
            // Only trades whose ids were not in the previous state are recorded. If previous holds
            // A and B and the new state holds A, B and C, only C is inserted.
            dao.insertTrades(
                transition.state.trades
                    .filterNot { closed ->
                        previous.trades.any { it.id == closed.id }
                    }
                    .map {
                        TradeRecordEntity(
                            id = it.id,
                            sessionId = previous.sessionId,
                            symbol = it.intent.symbol.code,
                            strategyId = it.intent.strategyId,
                            strategyVersion = it.intent.strategyVersion,
                            source = previous.source.name,
                            closedAt = it.closedAt,
                            tradeJson = gson.toJson(it)
                        )
                    }
            )
        }
    }
}
