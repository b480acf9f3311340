/*
 * Polls a public HTTP quote feed for each subscribed currency pair on a background coroutine and
 * republishes fresh quotes as Tick events, with a state flow reporting connection health. connect
 * starts one loop that snapshots the symbol set each cycle, fetches up to four symbols in
 * parallel, parses each JSON reply through the companion parse, drops invalid or non-newer ticks
 * and emits the rest. subscribe and unsubscribe only swap the volatile symbol set, so changes take
 * effect on the next cycle. disconnect cancels the loop and in-flight HTTP calls, while history
 * requests go to a separate loader sharing the same client.
 */
package com.ixtevo.fx.network

import com.google.gson.JsonParser
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.market.MarketDataProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/** Polls Swissquote's public FX quote feed (AT platform, standard spread); it is not an order-execution connection. */
class SwissquoteProvider(private val scope: CoroutineScope) : MarketDataProvider {
    override val id = "swissquote-public-at-standard"
    override val source = DataSource.REAL
    /**
     * Each request may take at most 15 seconds overall, so one hung symbol stalls its chunk no
     * longer than that.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()
    private val connection = MutableStateFlow(ConnectionStatus.OFFLINE)
    override val status = connection.asStateFlow()
    /**
     * The extra buffer lets emit return without suspending while up to 64 ticks wait for slow
     * collectors.
     */
    private val updates = MutableSharedFlow<Tick>(extraBufferCapacity = 64)
    override val ticks = updates.asSharedFlow()
    private var job: Job? = null
    @Volatile private var symbols = emptySet<ForexSymbol>()
    /**
     * Holds the newest emitted timestamp per symbol code; it is used only by the polling coroutine
     * and is not cleared on disconnect.
     */
    private val lastTime = mutableMapOf<String, Long>()
    private val history = ReferenceHistory(client)

    /**
     * The set is replaced rather than mutated, so a snapshot the loop already took is never
     * changed underneath it.
     */
    override suspend fun subscribe(symbols: Set<ForexSymbol>) { this.symbols = this.symbols + symbols }
    override suspend fun unsubscribe(symbols: Set<ForexSymbol>) { this.symbols = this.symbols - symbols }

    override suspend fun connect() {
        // A second call while polling is still running does nothing.
        if (job?.isActive == true) return
        connection.value = ConnectionStatus.CONNECTING
        job = scope.launch(Dispatchers.IO) {
            var failures = 0
            while (isActive) {
                var updated = 0
                // Chunks of four cap the number of parallel requests, and coroutineScope waits for
                // a whole chunk before the next one starts.
                symbols.toList().chunked(4).forEach { chunk ->
                    val polled = coroutineScope {
                        chunk.map { symbol ->
                            async {
                                try {
                                    val request = Request.Builder().url(
                                        "https://forex-data-feed.swissquote.com/public-quotes/bboquotes/instrument/${symbol.base}/${symbol.quote}",
                                    ).header("Accept", "application/json").build()
                                    client.newCall(request).execute().use { response ->
                                        if (!response.isSuccessful) error("Market feed HTTP ${response.code}")
                                        parse(symbol, response.body!!.string())
                                    }
                                } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
                            }
                        }.awaitAll()
                    }
                    polled.filterNotNull().forEach { tick ->
                        // Ticks stamped slightly ahead of the local clock are held until they are due.
                        val wait = tick.timestamp - System.currentTimeMillis()
                        // Ticks stamped more than 5 seconds ahead are not waited for.
                        if (wait in 1..5_000) delay(wait)
                        if (tick.invalidReason(System.currentTimeMillis()) != null) return@forEach
                        // Valid ticks count toward health even when they are not newer, so an
                        // unchanged quote still marks the cycle as connected.
                        updated++
                        if (tick.timestamp > (lastTime[tick.symbol.code] ?: 0L)) {
                            lastTime[tick.symbol.code] = tick.timestamp
                            updates.emit(tick)
                        }
                    }
                }
                if (updated > 0) { connection.value = ConnectionStatus.CONNECTED; failures = 0 }
                else { failures++; connection.value = ConnectionStatus.STALE }
                // After failing cycles the wait doubles: 1 failure gives 10 s, 2 give 20 s, and 3
                // or more give 40 s; a cycle with updates waits 5 s.
                delay(if (failures == 0) 5_000L else min(60_000L, 5_000L * (1L shl min(failures, 3))))
            }
        }
    }

    override suspend fun disconnect() {
        // Joining first lets the loop stop before the remaining calls on the shared client are
        // cancelled.
        job?.cancelAndJoin(); job = null; client.dispatcher.cancelAll()
        connection.value = ConnectionStatus.OFFLINE
    }

    override suspend fun history(symbol: ForexSymbol, timeframe: Timeframe, before: Long, limit: Int): List<Candle> =
        history.load(symbol, timeframe, before, limit)

    companion object {
        fun parse(symbol: ForexSymbol, json: String): Tick {
            val root = JsonParser.parseString(json).asJsonArray
            // Takes the first entry whose topo platform is AT, then that entry's first standard
            // spread profile, matched case-insensitively.
            val quote = root.firstOrNull { it.asJsonObject.getAsJsonObject("topo")["platform"].asString == "AT" }
                ?.asJsonObject
                ?: error("Expected AT market source unavailable")
            val prices = quote.getAsJsonArray("spreadProfilePrices").firstOrNull {
                it.asJsonObject["spreadProfile"].asString.equals("standard", ignoreCase = true)
            }?.asJsonObject ?: error("Expected standard pricing unavailable")
            // Bid and ask are read as strings into decimals; require throws on a non-positive bid
            // or an ask below the bid.
            return Tick(
                symbol,
                decimal(prices["bid"].asString),
                decimal(prices["ask"].asString),
                quote["ts"].asLong,
                "swissquote-public-at-standard",
                DataSource.REAL,
            ).also { require(it.bid > ZERO && it.ask >= it.bid) }
        }
    }
}
