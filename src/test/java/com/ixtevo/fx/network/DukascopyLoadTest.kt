/*
 * Asks DukascopyHistory, after StandIns.start(), for 30 hourly EUR/USD bars closing by the start
 * of the current hour. It then checks their timeframe, one-hour length, rising open times and
 * closes within 1.0..1.2.
 */
package com.ixtevo.fx.network

import com.ixtevo.fx.StandIns
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DukascopyLoadTest {
    @Test fun loadsAggregatedBarsOfTheWindowFromTheDatafeed() {
        StandIns.start()
        val before = System.currentTimeMillis() / 3_600_000 * 3_600_000
        val bars = runBlocking { DukascopyHistory().load(ForexSymbol("EUR", "USD"), Timeframe.H1, before, 30) }
        assertEquals(30, bars.size)
        assertTrue(bars.all { it.timeframe == Timeframe.H1 && it.closeTime <= before && it.closeTime - it.openTime == 3_600_000L })
        assertTrue(bars.zipWithNext().all { (a, b) -> a.openTime < b.openTime })
        assertTrue(bars.all { it.close in 1.0..1.2 })
    }
}
