/*
 * Runs TradingRepository against a fresh in-memory Room database for each test instance and closes
 * it after every test. The tests cover session creation and its audit event, duplicate decision
 * inserts, the revision check in commit, reading stored JSON whose trade intents lack some fields,
 * and per-series candle retention. Some checks read the DAO directly to see which rows were really
 * written.
 */
package com.ixtevo.fx.database

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.trading.AuditEvent
import com.ixtevo.fx.trading.BrokerState
import com.ixtevo.fx.trading.ClosedTrade
import com.ixtevo.fx.trading.OrderType
import com.ixtevo.fx.trading.Transition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TradingRepositoryTest {
    /**
     * Room rejects queries on the main thread unless this is allowed, and the runBlocking calls
     * below run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), TradingDatabase::class.java).allowMainThreadQueries().build()
    private val repo = TradingRepository(db)
    private val eur = ForexSymbol("EUR", "USD")
    /**
     * Trades built here differ only in their id and the position id derived from it, so stored
     * trades can be told apart by id alone.
     */
    private fun trade(id: String) = ClosedTrade(id, "p-$id", OrderIntent(eur, Side.BUY, "0.1".decimal(), "1.09".decimal(), "1.12".decimal()),
        "1.1".decimal(), "1.12".decimal(), 1, 2, "20".decimal(), "Take profit", "10".decimal(), ZERO, ZERO, ZERO, OrderType.MARKET)
    /**
     * Wraps a target state with exactly one audit event, so each accepted commit adds one event.
     */
    private fun moved(state: BrokerState) = Transition(state, listOf(AuditEvent(timestamp = 3, action = "MOVED", detail = "")))

    @After fun close() = db.close()

    @Test fun createStoresTheSessionWithItsCreationEvent() = runBlocking {
        val state = BrokerState(source = DataSource.REAL, createdAt = 5)
        repo.create(state)
        assertEquals(listOf(state), repo.sessions())
        // Creation writes a single SESSION_CREATED event whose detail is built from the default
        // state fields.
        assertEquals(listOf("SESSION_CREATED" to "REAL USD 10000"), repo.events(state.sessionId).map { it.action to it.detail })
        val decision = DecisionEntity("d1", state.sessionId, 1, "EUR/USD", "H1", "WAIT", 0, "{}")
        assertTrue(repo.decision(decision) > 0)
        // The same id with a different decision returns -1, so a second decision under an existing
        // id is not inserted.
        assertEquals(-1L, repo.decision(decision.copy(decision = "BUY")))
    }

    @Test fun commitMovesTheStoredRevisionForwardOnce() = runBlocking {
        val state = BrokerState(source = DataSource.REAL, createdAt = 5)
        repo.create(state)
        val next = state.copy(revision = 1, balance = "10020".decimal(), trades = listOf(trade("a"), trade("b")))
        // A transition that keeps the stored revision, or that belongs to another session, is
        // rejected before anything is written.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.commit(state, moved(state)) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.commit(state, moved(next.copy(sessionId = "other"))) } }
        repo.commit(state.copy(trades = listOf(trade("a"))), moved(next))
        // Only b is stored because the base given to commit already listed a, so only trades new
        // in the target state were written.
        assertEquals(listOf("b"), db.tradingDao().trades(state.sessionId, 10, 0).map { it.id })
        // The stored revision is now 1 while this base still says 0, so the commit is refused as a
        // concurrent change.
        val message = assertThrows(IllegalStateException::class.java) { runBlocking { repo.commit(state, moved(next.copy(revision = 2))) } }.message
        assertEquals("Concurrent state modification; execution stopped", message)
        // These are the creation event and the one MOVED event; the refused commit added none.
        assertEquals(2, repo.events(state.sessionId).size)
        assertEquals(1L to "10020".decimal(), repo.latest()!!.let { it.revision to it.balance })
        assertEquals(listOf("a", "b"), db.tradingDao().trades(state.sessionId, 10, 0).map { it.id }.sorted())
    }

    @Test fun latestFillsIntentFieldsMissingFromOlderStates() = runBlocking {
        val root = JsonParser.parseString(Gson().toJson(BrokerState(source = DataSource.MOCK, createdAt = 9, trades = listOf(trade("a"))))).asJsonObject
        // Removing these keys gives a stored trade intent without the newer fields.
        root.getAsJsonArray("trades")[0].asJsonObject.getAsJsonObject("intent").apply { remove("timeframe"); remove("regime"); remove("entryReason") }
        db.tradingDao().insertSession(SessionEntity(root["sessionId"].asString, 9, 0, root.toString()))
        val intent = repo.latest()!!.trades.single().intent
        // latest fills the missing fields with these defaults.
        assertEquals(Triple(Timeframe.M1, Regime.UNCERTAIN, "Legacy manual order"), Triple(intent.timeframe, intent.regime, intent.entryReason))
    }

    @Test fun candlesKeepTheNewest500OfEachSeries() = runBlocking {
        fun bar(i: Int, symbol: ForexSymbol = eur) = Candle(symbol, Timeframe.M1, 1.1, 1.1, 1.1, 1.1, 0, i * 60_000L, (i + 1) * 60_000L)
        val gbp = ForexSymbol("GBP", "USD")
        // Saves 501 EUR bars (0..500) and one GBP bar, all under source REAL and provider p.
        repo.saveCandles((0..500).map { bar(it) } + bar(0, gbp), DataSource.REAL, "p")
        // EUR bar 0 is dropped to keep 500 bars, while the GBP bar forms its own series and stays.
        assertEquals(listOf(bar(0, gbp)) + (1..500).map { bar(it) }, repo.candles(DataSource.REAL, "p"))
        repo.saveCandle(bar(501), DataSource.REAL, "p")
        repo.saveCandle(bar(600), DataSource.REAL, "q")
        // Adding bar 501 evicts bar 1, and the bar saved under provider q leaves the p series
        // untouched.
        assertEquals(listOf(bar(0, gbp)) + (2..501).map { bar(it) }, repo.candles(DataSource.REAL, "p"))
        assertEquals(listOf(bar(600)), repo.candles(DataSource.REAL, "q"))
    }
}
