/*
 * Builds historical candles from Dukascopy minute files. load walks back through weekdays and
 * fetches one file per day. Each file is passed to decode with that day's UTC midnight, and the
 * combined candles go to aggregate, which merges them into the requested timeframe. Days whose
 * response is not successful add nothing.
 */
package com.ixtevo.fx.network

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.tukaani.xz.LZMAInputStream

import kotlin.math.abs

/**
 * Historical loader for Dukascopy datafeed files. Fetches the weekday files covering
 * the requested window and decompresses them (LZMA) on-device.
 */
class DukascopyHistory(private val client: OkHttpClient = OkHttpClient()) {
    companion object {
        /**
         * Prices are unsigned integers divided by scale. JPY quotes keep three decimals and others
         * keep five, so a raw 110123 becomes 1.10123 for a non-JPY pair.
         */
        fun decode(compressed: ByteArray, symbol: ForexSymbol, timeframe: Timeframe, start: Long): List<Candle> {
            if (compressed.isEmpty()) return emptyList()
            val raw = LZMAInputStream(ByteArrayInputStream(compressed), 65536).use { it.readBytes() }
            // Rejects output that is not a whole number of 24-byte records or is over 8,000,000
            // bytes.
            require(raw.size % 24 == 0 && raw.size <= 8_000_000) { "Corrupt historical data" }
            val bb = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN)
            val scale = if (symbol.quote == "JPY") 1000.0 else 100000.0
            return buildList {
                // 24-byte records: seconds offset, open, close, low, high (scaled ints), volume (float)
                while (bb.remaining() >= 24) {
                    // Masking reads each field as unsigned 32-bit, so large values stay positive.
                    val t = bb.int.toLong() and 0xffffffffL
                    val open = (bb.int.toLong() and 0xffffffffL) / scale
                    val close = (bb.int.toLong() and 0xffffffffL) / scale
                    val low = (bb.int.toLong() and 0xffffffffL) / scale
                    val high = (bb.int.toLong() and 0xffffffffL) / scale
                    val volume = bb.float
                    val openTime = start + t * 1_000
                    // Drops records whose open is not positive or whose volume is negative,
                    // infinite or NaN; NaN fails both comparisons.
                    if (!(open > 0.0 && abs(volume) <= Float.MAX_VALUE && volume >= 0f)) continue
                    add(Candle(symbol, timeframe, open, high, low, close, volume.toLong(), openTime, openTime + timeframe.minutes * 60_000L))
                }
            }
        }
        /**
         * Floors each open time to the bucket, so with 15-minute buckets a candle at 10:07 lands
         * in 10:00. A bucket is emitted only if its candles tile it from start to end without
         * gaps; duplicate open times also break the tiling. Output is in bucket order.
         */
        fun aggregate(candles: List<Candle>, timeframe: Timeframe): List<Candle> {
            if (candles.isEmpty()) return emptyList()
            val ms = timeframe.minutes * 60_000L
            return candles.groupBy { it.openTime / ms * ms }.toSortedMap().mapNotNull { (bucket, items) ->
                val ordered = items.sortedBy { it.openTime }
                val contiguous = ordered.first().openTime == bucket &&
                    ordered.last().closeTime == bucket + ms &&
                    ordered.zipWithNext().all { (a, b) -> a.closeTime == b.openTime }
                contiguous.takeIf { it }?.let {
                Candle(ordered.first().symbol, timeframe, ordered.first().open, ordered.maxOf { it.high },
                    ordered.minOf { it.low }, ordered.last().close, ordered.sumOf { it.volume }, bucket, bucket + ms)
            }}
        }
    }

    suspend fun load(symbol: ForexSymbol, timeframe: Timeframe, before: Long, limit: Int): List<Candle> = withContext(Dispatchers.IO) {
        require(limit in 1..2000)
        val days = mutableListOf<LocalDate>()
        // Starting one day before the cutoff's UTC date means that date is never fetched.
        var day = Instant.ofEpochMilli(before).atZone(ZoneOffset.UTC).toLocalDate().minusDays(1)
        // Limit 500 on H1 gives 500*60/1440 + 3 = 23 weekdays, capped at 28.
        val needed = (limit * timeframe.minutes / 1_440 + 3).coerceAtMost(28)
        // Weekend dates enter days but are not counted and are filtered out before fetching.
        while (days.count { it.dayOfWeek.value < 6 } < needed) { days += day; day = day.minusDays(1) }
        val all = mutableListOf<Candle>()
        for (d in days.filter { it.dayOfWeek.value < 6 }) {
            // Datafeed paths use zero-based months
            val url = "https://datafeed.dukascopy.com/datafeed/${symbol.base}${symbol.quote}/${d.year}/${(d.monthValue - 1).toString().padStart(2, '0')}/${d.dayOfMonth.toString().padStart(2, '0')}/BID_candles_min_1.bi5"
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            response.use { r ->
                if (r.isSuccessful) all += decode(r.body!!.bytes(), symbol, Timeframe.M1, d.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
            }
        }
        // Keeps candles that end by the cutoff. Because only complete buckets survive, fewer than
        // limit may be returned.
        aggregate(all.filter { it.closeTime <= before }.sortedBy { it.openTime }, timeframe).takeLast(limit)
    }
}
