/*
 * Fetches forex candles from the Yahoo Finance chart endpoint and turns the JSON into Candle
 * lists. load picks an interval and range per timeframe, runs the blocking call on the IO
 * dispatcher and hands the body to parse. H4 is requested as hourly data and merged with
 * DukascopyHistory.aggregate before trimming to the limit.
 */
package com.ixtevo.fx.network

import com.google.gson.JsonParser
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class ReferenceHistory(private val client: OkHttpClient) {
    suspend fun load(symbol: ForexSymbol, timeframe: Timeframe, before: Long, limit: Int): List<Candle> = withContext(Dispatchers.IO) {
        require(limit in 1..2000)
        val (interval, range) = when (timeframe) {
            // H1 and H4 share the 1h interval over three months; H4 is built from those hourly
            // bars later.
            Timeframe.M1 -> "1m" to "5d"; Timeframe.M5 -> "5m" to "1mo"; Timeframe.M15 -> "15m" to "1mo"; Timeframe.M30 -> "30m" to "1mo"; Timeframe.H1, Timeframe.H4 -> "1h" to "3mo"; Timeframe.D1 -> "1d" to "1y"
        }
        val request = Request.Builder().url("https://query1.finance.yahoo.com/v8/finance/chart/${symbol.base}${symbol.quote}=X?interval=$interval&range=$range").header("User-Agent", "ChartClient/1.0").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Historical source HTTP ${response.code}")
            // H4 candles are built from hourly candles
            val requested = if (timeframe == Timeframe.H4) Timeframe.H1 else timeframe
            val source = parse(symbol, requested, response.body!!.string(), before)
            val series = if (timeframe == Timeframe.H4) DukascopyHistory.aggregate(source, timeframe) else source
            // parse sorts ascending, so takeLast keeps the newest candles.
            series.takeLast(limit)
        }
    }
    companion object { fun parse(symbol: ForexSymbol, timeframe: Timeframe, json: String, before: Long): List<Candle> {
        // A missing result array throws, but a result without timestamps yields an empty list.
        val result = JsonParser.parseString(json).asJsonObject.getAsJsonObject("chart").getAsJsonArray("result")?.firstOrNull()?.asJsonObject ?: error("Historical data unavailable")
        val times = result.getAsJsonArray("timestamp") ?: return emptyList(); val q = result.getAsJsonObject("indicators").getAsJsonArray("quote")[0].asJsonObject
        // Timestamps are seconds, so they are scaled to milliseconds; an M5 bar opening at
        // 1,000,000 ms closes at 1,300,000 ms and is dropped if that exceeds before.
        return times.mapIndexedNotNull { index, element -> val open = element.asLong * 1000; val close = open + timeframe.minutes * 60_000L; if (close > before) return@mapIndexedNotNull null
            val keys = listOf("open","high","low","close"); if (keys.any { q.getAsJsonArray(it)[index].isJsonNull }) return@mapIndexedNotNull null
            val prices = keys.map { q.getAsJsonArray(it)[index].asDouble }; if (prices.any { !it.isFinite() || it <= 0.0 }) return@mapIndexedNotNull null
            // High and low are widened to cover open and close; a missing or null volume becomes 0
            // and a negative one is clamped to 0.
            Candle(symbol,timeframe,prices[0],maxOf(prices[1],prices[0],prices[3]),minOf(prices[2],prices[0],prices[3]),prices[3],q.getAsJsonArray("volume")?.get(index)?.let { if (it.isJsonNull) null else it.asLong }?.coerceAtLeast(0L) ?: 0L,open,close)
        }.distinctBy { it.openTime }.sortedBy { it.openTime } } }
}
