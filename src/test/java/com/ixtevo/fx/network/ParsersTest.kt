/*
 * Feeds hand-built payloads to the quote and history parsers and to DukascopyHistory.aggregate.
 * Dukascopy input is built by packing 24-byte records and compressing them with LZMA.
 */
package com.ixtevo.fx.network

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.LZMAOutputStream

class ParsersTest {
    private val eur = ForexSymbol("EUR", "USD")
    private fun m1(i: Int, open: Double, close: Double, volume: Long = 1) =
        Candle(eur, Timeframe.M1, open, maxOf(open, close), minOf(open, close), close, volume, i * 60_000L, (i + 1) * 60_000L)
    /**
     * A length of -1 means the size is unknown, so the stream ends with an end marker.
     */
    private fun lzma(vararg records: ByteArray) = ByteArrayOutputStream().also { out ->
        LZMAOutputStream(out, LZMA2Options(), -1L).use { z -> records.forEach { z.write(it) } }
    }.toByteArray()
    /**
     * The record holds the seconds offset, then open, close, low and high as 32-bit ints, then
     * volume as a float, all big-endian.
     */
    private fun record(seconds: Int, open: Int, close: Int, low: Int, high: Int, volume: Float) =
        ByteBuffer.allocate(24).putInt(seconds).putInt(open).putInt(close).putInt(low).putInt(high).putFloat(volume).array()

    @Test fun swissquoteTakesTheAtStandardQuote() {
        fun quote(platform: String, profile: String, bid: String, ask: String) =
            """{"topo":{"platform":"$platform"},"spreadProfilePrices":[{"spreadProfile":"prime","bid":9,"ask":9},{"spreadProfile":"$profile","bid":$bid,"ask":$ask}],"ts":1700000000123}"""
        // The MT5 entry and the prime profile are skipped; the AT Standard quote is taken, with
        // the profile matched regardless of case.
        val tick = SwissquoteProvider.parse(eur, "[${quote("MT5", "standard", "2.0", "2.1")},${quote("AT", "Standard", "1.10001", "1.10013")}]")
        assertEquals(listOf("1.10001", "1.10013", "0.00012"), listOf(tick.bid, tick.ask, tick.spread).map { it.toPlainString() })
        assertEquals(listOf(1_700_000_000_123L, "swissquote-public-at-standard", DataSource.REAL), listOf(tick.timestamp, tick.provider, tick.source))
        // A missing AT entry or standard profile raises IllegalStateException, while a bid above
        // ask or a zero bid raises IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { SwissquoteProvider.parse(eur, "[${quote("MT5", "standard", "1", "2")}]") }
        assertThrows(IllegalStateException::class.java) { SwissquoteProvider.parse(eur, "[${quote("AT", "elite", "1", "2")}]") }
        assertThrows(IllegalArgumentException::class.java) { SwissquoteProvider.parse(eur, "[${quote("AT", "standard", "1.2", "1.1")}]") }
        assertThrows(IllegalArgumentException::class.java) { SwissquoteProvider.parse(eur, "[${quote("AT", "standard", "0", "1.1")}]") }
    }

    @Test fun referenceHistoryKeepsClosedValidBarsOncePerOpenTime() {
        val json = """{"chart":{"result":[{"timestamp":[7200,3600,3600,10800,14400,18000,21600],"indicators":{"quote":[{
            "open":[1.2,1.1,1.1,null,1.3,1.4,1.5],"high":[1.25,1.15,1.15,1,1.2,1.5,1.6],"low":[1.15,1.05,1.05,1,1.25,1.3,1.4],
            "close":[1.22,1.12,1.12,1,1.22,-1,1.5],"volume":[5,null,null,1,-4,1,1]}]}}]}}"""
        // Timestamps are in seconds; the 21 600 bar closes at 25 200 000 ms, after 25 199 999, so
        // it is dropped.
        val bars = ReferenceHistory.parse(eur, Timeframe.H1, json, 25_199_999)
        val h = 3_600_000L
        // The 3600 bar appears once and comes first. A missing open or a close of -1 drops the
        // bar. The 14 400 bar's high and low widen to 1.3 and 1.22, and negative or null volume
        // becomes 0.
        assertEquals(listOf(
            Candle(eur, Timeframe.H1, 1.1, 1.15, 1.05, 1.12, 0, h, 2 * h), Candle(eur, Timeframe.H1, 1.2, 1.25, 1.15, 1.22, 5, 2 * h, 3 * h),
            Candle(eur, Timeframe.H1, 1.3, 1.3, 1.22, 1.22, 0, 4 * h, 5 * h),
        ), bars)
        assertEquals(emptyList<Candle>(), ReferenceHistory.parse(eur, Timeframe.H1, """{"chart":{"result":[{"indicators":{}}]}}""", 0))
        assertThrows(IllegalStateException::class.java) { ReferenceHistory.parse(eur, Timeframe.H1, """{"chart":{"result":[]}}""", 0) }
    }

    @Test fun dukascopyDecodesUnsignedRecordsAndSkipsInvalidOnes() {
        val start = 1_700_006_400_000L
        // EUR prices are divided by 100 000, and a volume of 3.5 becomes 3.
        val bars = DukascopyHistory.decode(lzma(
            record(60, 112345, 112350, 112300, 112400, 3.5f), record(120, 0, 1, 1, 1, 1f), record(180, 1, 1, 1, 1, Float.NaN),
            record(240, 1, 1, 1, 1, -1f), record(300, 112345, 112345, 112345, -1, 0f),
        ), eur, Timeframe.M1, start)
        // Records with a zero open, a NaN volume or a negative volume are dropped, and a high of
        // -1 is read unsigned as 4 294 967 295.
        assertEquals(listOf(
            Candle(eur, Timeframe.M1, 1.12345, 1.124, 1.123, 1.1235, 3, start + 60_000, start + 120_000),
            Candle(eur, Timeframe.M1, 1.12345, 42949.67295, 1.12345, 1.12345, 0, start + 300_000, start + 360_000),
        ), bars)
        // USD/JPY prices are divided by 1 000.
        assertEquals(108.25, DukascopyHistory.decode(lzma(record(0, 108250, 108250, 108250, 108250, 1f)), ForexSymbol("USD", "JPY"), Timeframe.M1, 0).single().open, 0.0)
        assertTrue(DukascopyHistory.decode(ByteArray(0), eur, Timeframe.M1, 0).isEmpty())
        // Twenty-three bytes is not a whole record, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { DukascopyHistory.decode(lzma(ByteArray(23)), eur, Timeframe.M1, 0) }
    }

    @Test fun aggregateKeepsOnlyBucketsCoveredEndToEnd() {
        val full = listOf(m1(3, 1.13, 1.12, 4), m1(0, 1.10, 1.14, 1), m1(1, 1.14, 1.09), m1(2, 1.09, 1.13), m1(4, 1.12, 1.11))
        val gap = listOf(m1(5, 1.1, 1.1), m1(6, 1.1, 1.1), m1(8, 1.1, 1.1), m1(9, 1.1, 1.1))
        val late = listOf(m1(11, 1.1, 1.1), m1(12, 1.1, 1.1), m1(13, 1.1, 1.1), m1(14, 1.1, 1.1))
        // Only minutes 0-4 fill a bucket, giving open 1.10, close 1.11 and volume 8 whatever the
        // input order; the buckets missing minute 7 or minute 10 are dropped.
        assertEquals(listOf(Candle(eur, Timeframe.M5, 1.10, 1.14, 1.09, 1.11, 8, 0, 300_000)), DukascopyHistory.aggregate(late + gap + full, Timeframe.M5))
    }
}
