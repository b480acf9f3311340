/*
 * Drives Mt4BrokerCard in a Robolectric ComponentActivity through pairing, telemetry and
 * revocation, with plain OkHttp posts playing the terminal's side. open() starts the local server
 * through StandIns, launches the activity with the card as content and opens the broker picker, so
 * every test begins there. Each step clicks by visible text and then waits with waitForText, which
 * runs the main looper in real time until the text appears. connection builds a new
 * Mt4DemoConnection on every read, so load() and status() are always checked through a fresh
 * object.
 */
package com.ixtevo.fx

import android.content.ClipboardManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Mt4BrokerCard, composed as its caller would, against the pairing server's stand-in. */
@RunWith(AndroidJUnit4::class)
class Mt4BrokerCardTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity
    private val connection get() = Mt4DemoConnection(activity)

    @Before fun open() {
        StandIns.start()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Robolectric cannot resolve ComponentActivity for ActivityScenario unless the shadow
        // package manager knows about it.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity = it; it.setContent { Mt4BrokerCard() } }
        click("Select MT4 broker")
    }

    /**
     * Invokes the node's click action through semantics.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Waits for the pairing details to show, then reads the pairing back; the !! fails the test
     * when none was kept.
     */
    private fun pair(): DemoPairing {
        click("Create secure demo pairing")
        rule.waitForText("Pair by")
        return connection.load()!!
    }

    /**
     * Returns only the HTTP status. The Authorization header is sent even with no token, as
     * "Bearer " followed by nothing.
     */
    private fun post(path: String, json: String, token: String = "") = OkHttpClient().newCall(
        Request.Builder().url("https://fxdesk.example$path").header("Authorization", "Bearer $token")
            .post(json.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { it.code }

    /**
     * Only the code and quoteAge vary between calls; account is null, which the card shows as
     * Unavailable.
     */
    private fun telemetry(code: String, quoteAge: Double) = post("/api/telemetry", """{"code":"$code","terminalConnected":true,
        "quoteAge":$quoteAge,"company":"Demo Broker Ltd","bid":1.08512,"digits":5,"transport":"HTTPS WebRequest","account":null,"server":{"name":"Demo-1"}}""")

    @Test fun pairAndReadTelemetry() {
        // The search hint follows the last broker chosen.
        click("IC Markets"); click("Pepperstone")
        rule.waitForText("MT4 search hint: Pepperstone")
        val p = pair()
        // Times come from the pairing's epoch seconds and appear as Instant.toString formats them,
        // in ISO-8601 UTC.
        rule.waitForText("Pair by ${Instant.ofEpochSecond(p.pairUntil)}. Connection expires ${Instant.ofEpochSecond(p.expiresAt)}.")
        click("Copy pairing code")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(p.pairingCode, clip.getItemAt(0).text)
        rule.waitForText("WAITING FOR MT4 TERMINAL")
        assertEquals(200, telemetry(p.pairingCode, 1.2))
        click("Refresh telemetry")
        rule.waitForText("DEMO TELEMETRY RECEIVED")
        listOf("Broker company: Demo Broker Ltd", "Bid: 1.08512", "Digits: 5", "Protocol: HTTPS WebRequest", "Account: Unavailable", "Server: Unavailable")
            .forEach { rule.onNodeWithText(it).assertExists() }
        // The same telemetry with quoteAge 60.0 instead of 1.2 is reported as stale after a
        // refresh.
        assertEquals(200, telemetry(p.pairingCode, 60.0))
        click("Refresh telemetry")
        rule.waitForText("STALE / WAITING FOR A NEW QUOTE")
    }

    @Test fun pairingKeptUntilRevokedAndErrorsShown() {
        val p = pair()
        // Reopening the picker shows the kept pairing rather than offering to create a new one.
        click("Close"); click("Select MT4 broker")
        rule.waitForText("Pair by")
        rule.onNodeWithText("Create secure demo pairing").assertDoesNotExist()
        click("Revoke pairing")
        rule.waitForText("Create secure demo pairing")
        assertNull(connection.load())
        // After revocation the server answers 404, which status() throws with exactly this
        // message.
        assertEquals("Pairing server HTTP 404", assertThrows(IllegalStateException::class.java) { connection.status(p) }.message)

        val q = pair()
        // Revokes on the server with the device token, without going through the card. The next
        // refresh shows the 404, and a local revoke must still clear both the pairing and the
        // error.
        assertEquals(200, post("/api/pairings/${q.id}/revoke", "", q.deviceToken))
        click("Refresh telemetry")
        rule.waitForText("Pairing server HTTP 404")
        click("Revoke pairing")
        rule.waitForText("Create secure demo pairing")
        rule.onNodeWithText("Pairing server HTTP 404").assertDoesNotExist()
        assertNull(connection.load())
    }
}
