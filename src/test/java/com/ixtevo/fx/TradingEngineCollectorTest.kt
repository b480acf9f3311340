/*
 * Runs a real TradingEngine and TradingEngineCollector over an in-memory Room database. Ticks go
 * in through collector.emit, and results are read from engine.state and, to check persistence,
 * from the repository. setUp waits until the engine has produced signals, then sets the connection
 * to CONNECTING so that incoming ticks count as coming from an open feed. Actions that pass
 * through the engine's mutex (creating the account, placing, closing) are awaited with settle,
 * which also waits for a visible change such as a higher account revision, so assertions do not
 * read state mid-update.
 */
package com.ixtevo.fx

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.database.TradingDatabase
import com.ixtevo.fx.database.TradingRepository
import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.strategy.Decision
import com.ixtevo.fx.trading.OrderType
import java.math.BigDecimal
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TradingEngineCollectorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Main-thread queries are allowed because the tests read the database directly on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, TradingDatabase::class.java).allowMainThreadQueries().build()
    private val repo = TradingRepository(db)
    private lateinit var engine: TradingEngine
    private lateinit var collector: TradingEngineCollector
    private val eur = ForexSymbol("EUR", "USD"); private val gbp = ForexSymbol("GBP", "USD"); private val aud = ForexSymbol("AUD", "USD")
    private var last = 0L
    private val state get() = engine.state.value
    private val account get() = state.account!!

    @Before fun setUp() {
        engine = TradingEngine(app, repo); collector = TradingEngineCollector(engine)
        runUntil { state.signals.isNotEmpty() }
        engine.mutable.update { it.copy(connection = ConnectionStatus.CONNECTING) } // the feed is open
    }
    @After fun tearDown() = db.close()

    /**
     * Spins until the clock passes the last stamp handed out, so every tick is strictly newer than
     * the one before. CommonRulesTest shows that a tick at the same time as the previous one is
     * refused as out-of-order.
     */
    private fun stamp(): Long { while (System.currentTimeMillis() <= last) Thread.sleep(1); return System.currentTimeMillis().also { last = it } }
    /**
     * Ask is always bid plus 0.0001, and provider and source never change, so the feed identity
     * check always passes.
     */
    private fun tick(s: ForexSymbol, bid: String, at: Long = stamp()) =
        Tick(s, BigDecimal(bid), BigDecimal(bid) + BigDecimal("0.0001"), at, "swissquote-public-at-standard", DataSource.REAL)
    private fun emit(s: ForexSymbol, bid: String) = runBlocking { collector.emit(tick(s, bid)) }
    private fun settle(done: () -> Boolean) = runUntil { !engine.mutex.isLocked && done() }
    private fun create() { engine.createAccount(); settle { state.account != null } }
    private fun feed() { emit(eur, "1.1000"); emit(gbp, "1.3000"); emit(aud, "0.6500") }
    private fun place(s: ForexSymbol, side: Side, lots: String, stop: String, target: String, type: OrderType = OrderType.MARKET, trigger: String = "") {
        // Waits for the account revision to rise, so an order that leaves the revision unchanged
        // makes this time out after 20 s.
        val n = account.revision; engine.place(s, side, lots, stop, target, type, trigger); settle { account.revision > n }
    }
    private fun stored() = runBlocking { repo.latest()!! to repo.events(account.sessionId).map { it.action } }
    /**
     * Compares by value, so 10057.20 equals 10057.2.
     */
    private fun BigDecimal.eq(v: String) = assertEquals(0, compareTo(BigDecimal(v)))

    @Test fun stopAndTargetCloseTheirPositions() {
        create(); feed()
        place(eur, Side.BUY, "0.1", "1.0950", "1.1100"); place(gbp, Side.SELL, "0.1", "1.3050", "1.2900")
        assertEquals(2, account.positions.size)
        // EUR's bid falls below its 1.0950 stop, and GBP's ask of 1.2881 falls below its 1.2900
        // target, closing both positions.
        emit(eur, "1.0940"); emit(gbp, "1.2880")
        assertEquals(listOf("Stop loss", "Take profit"), account.trades.map { it.reason })
        assertTrue(account.positions.isEmpty()); account.balance.eq("10057.2")
        assertEquals(2, state.events.count { it.action == "CLOSE" })
        val (saved, events) = stored()
        saved.balance.eq("10057.2"); assertEquals(2, saved.trades.size); assertEquals(2, events.count { it == "CLOSE" })
    }

    @Test fun pendingOrderFillsWhenTriggerCrossed() {
        create(); feed()
        place(eur, Side.BUY, "0.1", "1.0970", "1.1150", OrderType.BUY_STOP, "1.1020")
        assertEquals(1, account.orders.size)
        // Bid 1.1015 with ask 1.1016 stays under the 1.1020 trigger; a bid of 1.1025 crosses it.
        emit(eur, "1.1015"); assertEquals(1, account.orders.size)
        emit(eur, "1.1025")
        assertTrue(account.orders.isEmpty()); assertEquals(OrderType.BUY_STOP, account.positions.single().orderType)
        assertTrue(state.events.map { it.action }.containsAll(listOf("TRIGGER", "OPEN")))
        assertTrue(stored().second.containsAll(listOf("TRIGGER", "OPEN")))
    }

    @Test fun stopOutClosesWorstPositionUnderMarginLimit() {
        create(); feed()
        // Stops sit just under the entries and targets at 2, and EUR ends at 1.1000, above its
        // 1.0998 stop. Nothing can close here except the margin rule: at 1.1450 both positions
        // survive, and at 1.1000 the stop-out closes GBP and keeps EUR.
        place(eur, Side.BUY, "2", "1.0998", "2")
        emit(eur, "1.1500"); emit(eur, "1.2000")
        place(gbp, Side.BUY, "5", "1.2997", "2")
        emit(eur, "1.1450")
        assertEquals(2, account.positions.size)
        emit(eur, "1.1000")
        assertEquals("Margin stop-out", account.trades.single().reason)
        assertEquals(gbp, account.trades.single().intent.symbol); assertEquals(eur, account.positions.single().intent.symbol)
    }

    @Test fun equitySampledOncePerMinuteWhileAllFreshAndPeakKept() {
        create()
        emit(eur, "1.1000"); emit(gbp, "1.3000")
        // Quotes for two of the three symbols are not enough for a sample.
        assertTrue(state.equity.isEmpty())
        emit(aud, "0.6500"); emit(eur, "1.1000")
        // Once AUD is quoted too, the next tick records one sample at the untouched 10000 balance.
        assertEquals(listOf(10000.0), state.equity)
        place(eur, Side.BUY, "1", "1.0995", "1.2")
        // Zeroing lastSample lets the next tick sample at once instead of a minute later.
        engine.lastSample = 0; emit(eur, "1.1050")
        engine.lastSample = 0; emit(eur, "1.1010")
        assertEquals(listOf(10000.0, 10488.0, 10088.0), state.equity)
        assertEquals(3, runBlocking { repo.equity(account.sessionId) }.size)
        // The peak stays at 10488 after equity falls back to 10088, both in memory and in storage.
        account.peakEquity!!.eq("10488"); stored().first.peakEquity!!.eq("10488")
    }

    @Test fun autoPaperOpensOnceOnFreshH1Signal() {
        create(); engine.setAuto(true)
        // Bar i opens at t0 + i hours, so the last of the 80 bars closes at t0 + 80 h. That is 60
        // s before now, so the bar is complete.
        val t0 = System.currentTimeMillis() - 80 * 3_600_000L - 60_000; var c = 1.1
        // The close rises 0.002 on even bars and falls 0.001 on odd ones, ending 40 × 0.001 above
        // 1.1, at 1.14. Highs and lows reach 0.0003 beyond the body.
        val bars = List(80) { i -> val o = c; c += if (i % 2 == 0) 0.002 else -0.001; val t = t0 + i * 3_600_000L
            Candle(eur, Timeframe.H1, o, maxOf(o, c) + 3e-4, minOf(o, c) - 3e-4, c, 1, t, t + 3_600_000) }
        engine.mutable.update { it.copy(candles = it.candles + (eur.code to bars)) }
        feed()
        assertEquals(Decision.BUY, state.signals.first { it.symbol == eur }.decision)
        val p = account.positions.single()
        assertEquals(Side.BUY, p.intent.side); assertTrue(p.initialRisk <= BigDecimal(50) && p.initialRisk > BigDecimal(45))
        val n = account.revision; engine.close(p.id); settle { account.revision > n }
        assertTrue(account.positions.isEmpty())
        // After the position is closed by hand, a further tick on the same signal must neither
        // reopen it nor be refused. Only one decision record exists.
        emit(eur, "1.1001")
        assertTrue(account.positions.isEmpty()); assertTrue(state.events.none { it.action == "REJECTED" })
        assertEquals(1, db.query("SELECT COUNT(*) FROM decision_records", null).use { it.moveToFirst(); it.getInt(0) })
    }

    @Test fun badTickRefusedAuditedAndDisconnects() {
        create(); feed()
        // From 1.1000, a bid of 1.1700 is past the jump bound CommonRulesTest pins (from 1.2000,
        // 1.2600 passes and 1.2601 fails). The tick is refused and audited, quotes are left empty
        // and the connection goes to ERROR; liveTicks keeps only the first EUR tick.
        emit(eur, "1.1700")
        assertTrue(state.quotes.isEmpty()); assertEquals(ConnectionStatus.ERROR, state.connection)
        assertEquals("Abnormal price jump", state.events.first { it.action == "FEED_REJECTED" }.detail)
        assertTrue("FEED_REJECTED" in stored().second); assertEquals(1, state.liveTicks[eur.code]!!.size)
    }

    @Test fun tickBufferedWhenTheFeedWentOfflineIsDropped() {
        // A tick that arrives while the connection is OFFLINE is dropped, and the connection stays
        // OFFLINE.
        create(); engine.mutable.update { it.copy(connection = ConnectionStatus.OFFLINE) }
        emit(eur, "1.1000")
        assertTrue(state.quotes.isEmpty()); assertEquals(ConnectionStatus.OFFLINE, state.connection)
    }

    @Test fun acceptedTicksFillLiveTicksAndCompletedM1BarIsSaved() {
        create()
        // A tick one minute old goes straight into the aggregator, so the fresh ticks from feed()
        // complete an M1 bar with close 1.099, which is saved.
        engine.aggregator.accept(tick(eur, "1.0990", System.currentTimeMillis() - 60_000))
        feed()
        val bar = runBlocking { repo.candles(DataSource.REAL, "swissquote-public-at-standard") }.single()
        assertEquals(Timeframe.M1, bar.timeframe); assertEquals(1.099, bar.close, 0.0)
        // The tick given only to the aggregator is not counted in liveTicks.
        assertEquals(listOf(1, 1, 1), engine.symbols.map { state.liveTicks[it.code]!!.size })
        val old = state.liveTicks[eur.code]!![0]
        // Fills EUR's live ticks up to LIVE_TICKS; one more tick keeps the length there and lands
        // last.
        engine.mutable.update { it.copy(liveTicks = it.liveTicks + (eur.code to List(LIVE_TICKS) { old })) }
        emit(eur, "1.1002")
        assertEquals(LIVE_TICKS, state.liveTicks[eur.code]!!.size); assertEquals("1.1002", state.liveTicks[eur.code]!!.last().bid.toPlainString())
    }
}
