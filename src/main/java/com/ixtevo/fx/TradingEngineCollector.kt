/*
 * Feeds market ticks into a trading engine one at a time, with all state held on the engine. Each
 * tick is checked against the last quote for its symbol. A rejected tick is audited, disconnects
 * the provider and clears quotes. An accepted tick updates quotes, signals and recent ticks, goes
 * to the candle aggregator, and is passed to the broker. The broker's transition is saved when it
 * has events. Equity may then be sampled, and engine.executeAuto runs last.
 */
package com.ixtevo.fx

import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.database.EquityEntity
import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.strategy.StrategyContext
import com.ixtevo.fx.trading.AuditEvent
import com.ixtevo.fx.trading.Transition

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal class TradingEngineCollector(private val engine: TradingEngine) : FlowCollector<Tick> {
    override suspend fun emit(value: Tick) {
        // Ticks are handled under the engine mutex so state reads and saves never interleave; any
        // exception but cancellation goes to engine.failure() instead of ending the collection.
        engine.mutex.withLock {
            try {
                process(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                engine.failure()
            }
        }
    }

    private suspend fun process(tick: Tick) {
        // A tick still buffered when the feed went offline is dropped, so it cannot bring back quotes.
        if (engine.mutable.value.fatal || engine.mutable.value.account == null || engine.mutable.value.connection == ConnectionStatus.OFFLINE) return
        val now = System.currentTimeMillis()
        // The tick is judged against the previous quote for its symbol, and a non-null reason
        // rejects it.
        tick.invalidReason(now, engine.mutable.value.quotes[tick.symbol.code])?.let { reason ->
            val before = engine.mutable.value.account!!
            // The account is otherwise unchanged; bumping the revision lets the FEED_REJECTED
            // audit event be saved as a new revision.
            val account = before.copy(revision = before.revision + 1)
            engine.save(
                before,
                Transition(
                    account,
                    listOf(AuditEvent(timestamp = now, action = "FEED_REJECTED", detail = reason)),
                    reason
                )
            )
            engine.provider.disconnect()
            engine.mutable.update {
                it.copy(
                    connection = ConnectionStatus.ERROR,
                    message = reason,
                    quotes = emptyMap()
                )
            }
            return
        }
        val quotes = engine.mutable.value.quotes + (tick.symbol.code to tick)
        val candles = engine.mutable.value.candles
        // Signals are re-evaluated for every engine symbol on H1 candles, not only for the ticked
        // symbol; a symbol without candles gets an empty list.
        val signals = engine.symbols.map { engine.strategy.evaluate(StrategyContext(it, Timeframe.H1, candles[it.code].orEmpty(), now)) }
        // liveTicks keeps the newest LIVE_TICKS ticks per symbol, and any held quote that is
        // invalid at now marks the feed STALE.
        engine.mutable.update { state ->
            state.copy(
                quotes = quotes, candles = candles, signals = signals, lastUpdate = now,
                liveTicks = state.liveTicks + (tick.symbol.code to (state.liveTicks[tick.symbol.code].orEmpty() + tick).takeLast(LIVE_TICKS)),
                connection = if (quotes.values.any { it.invalidReason(now) != null }) ConnectionStatus.STALE else ConnectionStatus.CONNECTED
            )
        }
        // A non-null result from the aggregator is saved with the tick's own source and provider.
        engine.aggregator.accept(tick)?.let { engine.repository.saveCandle(it, tick.source, tick.provider) }
        // The account is read after the state update so the broker sees the latest revision.
        val before = engine.mutable.value.account!!
        val transition = engine.broker.onTick(before, tick, quotes, now)
        if (transition.events.isNotEmpty()) engine.save(before, transition)
        // Equity is sampled at most once per minute, and only when every symbol has a fresh quote.
        val minute = now / 60_000
        // For example, if now is 120_500 then minute is 2, so with lastSample at 2 no sample is
        // taken until now reaches 180_000.
        val sample = minute > engine.lastSample && quotes.size == engine.symbols.size && quotes.values.all { it.invalidReason(now) == null }
        if (sample) {
            val current = engine.mutable.value.account!!
            val metrics = engine.broker.metrics(current, quotes, now)
            engine.repository.sample(EquityEntity(current.sessionId, now, metrics.equity.toPlainString(), metrics.balance.toPlainString()))
            // When no peak has been recorded yet, the starting balance serves as the peak.
            val peak = current.peakEquity ?: current.startingBalance
            if (metrics.equity > peak) {
                engine.save(current, Transition(current.copy(peakEquity = metrics.equity, revision = current.revision + 1), emptyList()))
            } else engine.refresh() // save() refreshes too; either way the new sample reaches state.equity
            // lastSample moves only after the sample is written, so if an earlier step throws, the
            // same minute can be sampled again.
            engine.lastSample = minute
        }
        // This runs on every accepted tick, whether or not equity was sampled.
        engine.executeAuto(now)
    }
}
