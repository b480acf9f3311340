/*
 * Simulates market data with a seeded random walk: connect launches a loop that each second nudges
 * every subscribed symbol's price by a few pips and emits a tick. disconnect cancels the loop and
 * reports OFFLINE, and history is always empty.
 */
package com.ixtevo.fx.market

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.decimal
import java.math.BigDecimal
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DevelopmentProvider(
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis
) : MarketDataProvider {
    override val id = "development-random-walk"
    override val source = DataSource.MOCK
    private val connection = MutableStateFlow(ConnectionStatus.OFFLINE)
    override val status: StateFlow<ConnectionStatus> = connection.asStateFlow()
    /**
     * The buffer lets emit return without suspending while slow collectors lag by up to 32 ticks.
     */
    private val stream = MutableSharedFlow<Tick>(extraBufferCapacity = 32)
    override val ticks: SharedFlow<Tick> = stream.asSharedFlow()
    private var symbols = emptySet<ForexSymbol>()
    private val prices = mutableMapOf<String, BigDecimal>()
    private var job: Job? = null

    override suspend fun subscribe(symbols: Set<ForexSymbol>) { this.symbols += symbols }
    override suspend fun unsubscribe(symbols: Set<ForexSymbol>) { this.symbols -= symbols }
    override suspend fun connect() {
        // While the loop is running, a repeat connect is a no-op, so only one walk emits at a
        // time.
        if (job?.isActive == true) return
        connection.value = ConnectionStatus.CONNECTED
        job = scope.launch {
            // The fixed seed repeats the same step sequence on every connect.
            val random = Random(41027)
            while (isActive) {
                // Copying to a list means subscription changes take effect on the next pass.
                symbols.toList().forEach { symbol ->
                    val current = prices.getOrPut(symbol.code) {
                        when (symbol.base) {
                            "GBP" -> "1.28000"
                            "AUD" -> "0.66000"
                            else -> "1.10000"
                        }.decimal()
                    }
                    // nextInt(-3, 4) yields -3..3, so each step moves at most three pips.
                    val step = symbol.pip * random.nextInt(-3, 4).toBigDecimal()
                    // The price is clamped to at least one pip, so a downward walk cannot push it
                    // below that.
                    val next = (current + step).max(symbol.pip)
                    prices[symbol.code] = next
                    // Ask is bid plus 1.2 pips; for example, a pip of 0.0001 gives a spread of
                    // 0.00012.
                    stream.emit(Tick(symbol, next, next + symbol.pip * "1.2".decimal(), clock(), id, source))
                }
                delay(1_000)
            }
        }
    }
    override suspend fun disconnect() { job?.cancelAndJoin(); job = null; connection.value = ConnectionStatus.OFFLINE }
    override suspend fun history(symbol: ForexSymbol, timeframe: Timeframe, before: Long, limit: Int) = emptyList<Candle>()
}
