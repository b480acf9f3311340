package com.ixtevo.fx

import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs that go through the stand-ins of stubs/: the feed, history refresh, orders with quotes, signed model updates. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h3200dp")
class MarketFeedTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val state get() = ViewModelProvider(rule.activity)[FxViewModel::class.java].state.value

    @Before fun openMarket() {
        StandIns.start()
        rule.clickText("CREATE VIRTUAL ACCOUNT")
        rule.clickText("OPEN MARKET")
        rule.waitForText("CONNECTED", substring = false)
    }

    @Test fun openMarketStreamsQuotesRefreshesHistoryAndGoesOffline() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(MarketService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        rule.waitForText("Updated 3 historical series.")
        runUntil { state.quotes.size == 3 && state.liveTicks.values.all { it.isNotEmpty() } }
        val first = state.quotes.getValue("EUR/USD")
        assertTrue(rule.onAllNodesWithText(first.bid.toPlainString()).fetchSemanticsNodes().isNotEmpty())
        rule.waitForText("drag to inspect")
        runUntil { state.quotes.getValue("EUR/USD").timestamp > first.timestamp }
        assertTrue(state.candles.getValue("EUR/USD").last().closeTime > System.currentTimeMillis() - 3_600_000)
        rule.clickText("GO OFFLINE")
        rule.waitForText("Offline. Execution paused; local analysis remains available.")
        assertEquals(MarketService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(state.quotes.isEmpty())
    }

    @Test fun marketOrderFillsAtFeedPriceAndPortfolioManagesIt() {
        rule.clickText("ASSISTED SETUP · 0.5% RISK")
        rule.clickText("REVIEW VIRTUAL ORDER"); rule.clickText("PLACE ORDER")
        rule.waitForText("Virtual account updated")
        val position = state.account!!.positions.single()
        assertTrue(position.entry > state.quotes.getValue("EUR/USD").bid)
        rule.waitForText("OPEN · ${position.id}")
        rule.newSession("5000")
        rule.waitForText("Close positions and cancel pending orders before starting a new session")
        rule.fill("Close lots (blank = all)", "0.01"); rule.clickText("CLOSE VOLUME")
        runUntil { state.account!!.trades.size == 1 }
        assertEquals(position.intent.lots - "0.01".toBigDecimal(), state.account!!.positions.single().intent.lots)
        val target = position.intent.takeProfit + "0.00100".toBigDecimal()
        rule.fill("New target", target.toPlainString()); rule.clickText("MODIFY SL / TP")
        runUntil { state.account!!.positions.single().intent.takeProfit == target }
        val ask = state.quotes.getValue("EUR/USD").ask
        rule.clickText("BUY LIMIT")
        rule.fill("Trigger price", (ask - "0.00500".toBigDecimal()).toPlainString())
        rule.fill("Lots", "0.05"); rule.fill("Stop loss", (ask - "0.00800".toBigDecimal()).toPlainString())
        rule.fill("Take profit", (ask + "0.00200".toBigDecimal()).toPlainString())
        rule.clickText("REVIEW VIRTUAL ORDER"); rule.clickText("PLACE ORDER")
        runUntil { state.account!!.orders.size == 1 }
        rule.clickText("CANCEL PENDING ORDER")
        runUntil { state.account!!.orders.isEmpty() }
        rule.fill("Close lots (blank = all)", ""); rule.clickText("CLOSE VOLUME")
        rule.waitForText("Place a virtual order from Trade", timeoutMs = 20_000)
        assertEquals(2, state.account!!.trades.size)
        runUntil { state.events.map { it.action } == listOf("CLOSE", "CANCEL", "PENDING", "MODIFY", "CLOSE", "OPEN", "SESSION_CREATED") }
    }

    @Test fun signedModelUpdateActivatesSurvivesRestartAndRollsBack() {
        rule.clickText("CHECK SIGNED UPDATE")
        rule.waitForText("Verified model 1.0.1 staged.")
        rule.clickText("ACTIVATE VERIFIED PACKAGE")
        rule.waitForText("Activated advisory model 1.0.1")
        runUntil { state.opinions.values.all { it.version == "1.0.1" } }
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        rule.waitForText("Model 1.0.1 ·")
        rule.clickText("ROLL BACK MODEL")
        rule.waitForText("Restored advisory model 1.0.0")
        runUntil { state.opinions.size == 3 && state.opinions.values.all { it.version == "1.0.0" } }
    }

    @Test fun stoppedStandInTurnsFeedStaleAndKeepsSavedData() {
        rule.waitForText("Updated 3 historical series.")
        val saved = state.candles
        StandIns.stop()
        try {
            rule.waitForText("STALE", substring = false, timeoutMs = 30_000)
            assertTrue(state.quotes.isEmpty())
            rule.fill("Lots", "0.10"); rule.fill("Stop loss", "1.0"); rule.fill("Take profit", "1.2")
            rule.clickText("REVIEW VIRTUAL ORDER"); rule.clickText("PLACE ORDER")
            rule.waitForText("REJECTED · Market data unavailable")
            rule.clickText("GO OFFLINE"); rule.waitForText("OFFLINE", substring = false)
            rule.clickText("OPEN MARKET")
            rule.waitForText("History unavailable. Saved observations remain available offline.", timeoutMs = 60_000)
            assertEquals(saved, state.candles)
            assertEquals(3, state.signals.size)
            rule.clickText("CHECK SIGNED UPDATE")
            rule.waitForText("Update unavailable or rejected:", timeoutMs = 30_000)
            assertTrue(state.opinions.values.all { it.version == "1.0.0" })
        } finally { StandIns.start() }
    }
}
