/*
 * Tests the tick-to-candle paths and the development feed. CandleAggregator builds one bar at a
 * time and releases it only when a tick from a later bucket arrives. ObservedChart buckets a
 * finished tick list from a single feed. DevelopmentProvider runs on virtual time so its ticks can
 * be counted.
 */
package com.ixtevo.fx.market

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.decimal
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MarketTest {
    private val eur = ForexSymbol("EUR", "USD")
    private val gbp = ForexSymbol("GBP", "USD")
    private fun tick(bid: String, at: Long, symbol: ForexSymbol = eur, provider: String = "p") =
        Tick(symbol, bid.decimal(), bid.decimal() + "0.0001".decimal(), at, provider, DataSource.REAL)

    @Test fun aggregatorEmitsABarOnceALaterBucketOpens() {
        val aggregator = CandleAggregator(Timeframe.M1)
        // The tick at 59 000 belongs to an earlier bucket and the GBP tick to another symbol, so
        // neither enters the bar, which counts three ticks.
        listOf(tick("1.1000", 60_500), tick("1.1010", 61_000), tick("1.0990", 62_000), tick("1.1005", 59_000), tick("1.3", 130_000, gbp))
            .forEach { assertNull(aggregator.accept(it)) }
        // The tick at 120 000 opens the next bucket and releases the finished bar, so a further
        // tick in that bucket returns null.
        assertEquals(Candle(eur, Timeframe.M1, 1.1, 1.101, 1.099, 1.099, 3, 60_000, 120_000), aggregator.accept(tick("1.1002", 120_000)))
        assertNull(aggregator.accept(tick("1.1003", 121_000)))
    }

    @Test fun observedChartBucketsOneFeedsTicks() {
        assertTrue(ObservedChart.candles(emptyList(), Timeframe.M5).isEmpty())
        val ticks = listOf(tick("1.1000", 1_000), tick("1.1020", 100_000), tick("1.0990", 299_999), tick("1.1005", 301_000))
        // The tick at 299 999 sets the first bar's close, and the tick at 301 000 starts the
        // second bar.
        assertEquals(listOf(
            Candle(eur, Timeframe.M5, 1.1, 1.102, 1.099, 1.099, 3, 0, 300_000), Candle(eur, Timeframe.M5, 1.1005, 1.1005, 1.1005, 1.1005, 1, 300_000, 600_000),
        ), ObservedChart.candles(ticks, Timeframe.M5))
        // A tick from a second provider, or one that does not move time past the last tick, is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { ObservedChart.candles(ticks + tick("1.1", 400_000, provider = "q"), Timeframe.M5) }
        assertThrows(IllegalArgumentException::class.java) { ObservedChart.candles(ticks + tick("1.1", 301_000), Timeframe.M5) }
    }

    @Test fun developmentProviderWalksEachSubscribedPairOncePerSecond() = runTest {
        val provider = DevelopmentProvider(backgroundScope) { 42L }
        val ticks = mutableListOf<Tick>()
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { provider.ticks.toList(ticks) }
        provider.subscribe(setOf(eur, gbp)); provider.connect(); provider.connect()
        assertEquals(ConnectionStatus.CONNECTED, provider.status.value)
        advanceTimeBy(2_500)
        // Two pairs over 2.5 s give three ticks each, the first on connect, and the second connect
        // adds nothing.
        assertEquals(6, ticks.size)
        // Each bid moves at most 0.0003 from the previous one for its pair, starting from these
        // values.
        val last = mutableMapOf("EUR/USD" to "1.10000".decimal(), "GBP/USD" to "1.28000".decimal())
        ticks.forEach {
            assertTrue((it.bid - last.getValue(it.symbol.code)).abs() <= "0.0003".decimal())
            assertEquals(0, it.spread.compareTo("0.00012".decimal()))
            assertEquals(listOf(42L, DataSource.MOCK), listOf(it.timestamp, it.source))
            last[it.symbol.code] = it.bid
        }
        provider.disconnect()
        assertEquals(ConnectionStatus.OFFLINE, provider.status.value)
        advanceTimeBy(5_000)
        assertEquals(6, ticks.size)
    }
}
