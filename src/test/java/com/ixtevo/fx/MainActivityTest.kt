package com.ixtevo.fx

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Jobs of the screen that need no server: the start, the account, sessions, offline orders, research. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h3200dp")
class MainActivityTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallShowsWelcomeAndBundledAnalysis() {
        rule.waitForText("CREATE VIRTUAL ACCOUNT")
        rule.onNodeWithText("Explore market analysis", substring = true, useUnmergedTree = true).assertExists()
        rule.waitForText("AUD/USD H1 ·")
        listOf("EUR/USD", "GBP/USD", "AUD/USD").forEach {
            rule.onNodeWithText("$it H1 ·", substring = true).assertExists()
        }
        assertEquals(3, rule.onAllNodesWithText("Model 1.0.0 ·", substring = true).fetchSemanticsNodes().size)
    }

    @Test fun createAccountAndStartSessions() {
        rule.clickText("CREATE VIRTUAL ACCOUNT")
        rule.waitForText("New REAL-data paper session created")
        rule.waitForText("Balance 10000.00 · Equity 10000.00")
        rule.newSession("99")
        rule.waitForText("Starting balance must be 100–1,000,000 virtual USD")
        rule.newSession("2500")
        rule.waitForText("start 2500.00 · balance 2500.00")
        rule.onNodeWithText("start 10000.00", substring = true).assertExists()
        rule.onNodeWithText("Balance 2500.00", substring = true).assertExists()
    }

    @Test fun offlineOrderIsRefusedAndCancelLeavesAllAsItWas() {
        rule.clickText("CREATE VIRTUAL ACCOUNT")
        rule.waitForText("SESSION_CREATED")
        rule.fill("Lots", "0.10"); rule.fill("Stop loss", "1.05000"); rule.fill("Take profit", "1.12000")
        rule.clickText("REVIEW VIRTUAL ORDER")
        rule.onNodeWithText("Lots 0.10 · Stop loss 1.05000 · Take profit 1.12000", substring = true).assertExists()
        rule.clickText("CANCEL")
        rule.onNodeWithText("Confirm virtual order").assertDoesNotExist()
        rule.onNodeWithText("REJECTED", substring = true).assertDoesNotExist()
        rule.clickText("REVIEW VIRTUAL ORDER")
        rule.clickText("PLACE ORDER")
        rule.waitForText("REJECTED · Market data unavailable")
        rule.onNodeWithText("Market data unavailable").assertExists()
        rule.onNodeWithText("Place a virtual order from Trade", substring = true).assertExists()
    }

    @Test fun researchBacktestAutoPaperAndModelWithoutUpdate() {
        rule.waitForText("AUD/USD H1 ·")
        rule.clickText("RUN OFFLINE BACKTEST")
        rule.waitForText("Historical replay complete")
        listOf("EUR/USD", "GBP/USD", "AUD/USD").forEach { rule.onNodeWithText("$it · 150 H1 bars", substring = true).assertExists() }
        rule.clickText("ENABLE AUTO PAPER")
        rule.waitForText("Auto Paper armed", substring = true)
        rule.clickText("PAUSE AUTO PAPER")
        rule.waitForText("Auto Paper paused")
        rule.clickText("ACTIVATE VERIFIED PACKAGE")
        rule.waitForText("Check for a newer signed package first.")
        rule.clickText("ROLL BACK MODEL")
        rule.waitForText("Rollback unavailable: No previous package saved")
    }
}

fun AndroidComposeTestRule<*, out ComponentActivity>.clickText(text: String) {
    waitForText(text, substring = false)
    onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
}

fun AndroidComposeTestRule<*, out ComponentActivity>.fill(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(value)

fun AndroidComposeTestRule<*, out ComponentActivity>.newSession(balance: String) {
    clickText("START NEW SESSION"); fill("Starting balance", balance); clickText("CREATE SESSION")
}
