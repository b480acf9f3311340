/*
 * Shows a card that opens a dialog for pairing a desktop MT4 terminal with a demo monitoring
 * connection and for showing the telemetry that terminal reports. The dialog loads any stored
 * pairing from Mt4DemoConnection. With no pairing it offers broker selection and a pairing
 * request; with one it shows instructions, the pairing code and the latest status snapshot.
 * Network calls run on Dispatchers.IO in the composition's coroutine scope, and their results come
 * back through shared state holders for pairing, status, error and busy. While a pairing exists, a
 * keyed effect polls status every ten seconds, and the window carries FLAG_SECURE for as long as
 * the dialog is composed.
 */
package com.ixtevo.fx

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry card whose own state is just whether the dialog is open, so all connection work starts
 * only after the button is pressed.
 */
@Composable
fun Mt4BrokerCard() {
    var showDialog by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("MT4 DEMO CONNECTION", style = MaterialTheme.typography.titleMedium)
            Text(
                "Select a broker, pair a desktop terminal and read its actual server " +
                    "and EUR/USD settings. Demo monitoring preview; no order routing."
            )
            OutlinedButton(onClick = { showDialog = true }) { Text("Select MT4 broker") }
        }
    }
    // Closing sets showDialog to false, which removes the dialog from composition, runs the
    // DisposableEffect cleanup and cancels the polling loop and any launched calls in its scope.
    if (showDialog) Mt4BrokerDialog { showDialog = false }
}

@Composable
private fun Mt4BrokerDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once per dialog appearance with the application context, so it does not hold the
    // Activity; a reopened dialog builds a new instance and reloads the stored pairing.
    val connection = remember { Mt4DemoConnection(context.applicationContext) }
    // The MutableState object is kept next to the delegated var so that revokeAndReset, which is
    // outside this composable, can write pairing, status, error and busy through the holders.
    val pairingState = remember { mutableStateOf(connection.load()) }
    var pairing by pairingState
    // first() throws if the broker list is empty, so the dialog needs at least one broker to open.
    var selectedBroker by remember { mutableStateOf(connection.brokers.first()) }
    var menuExpanded by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val statusState = remember { mutableStateOf<JsonObject?>(null) }
    var status by statusState

    // Creates the pairing on the IO dispatcher and saves it before publishing it. Setting pairing
    // changes pairing?.id, which restarts the polling effect for the new pairing and switches the
    // dialog to its paired view.
    fun requestPairing() {
        busy = true
        scope.launch {
            error = null
            runCatching {
                // A failure in create or save skips both assignments, so nothing partial is stored
                // in state, and onFailure turns the exception message into the shown error.
                val response = withContext(Dispatchers.IO) { connection.create(selectedBroker.id) }
                connection.save(response); pairing = response
            }.onFailure { error = it.message ?: "Could not create secure pairing" }
            busy = false
        }
    }

    // Manual one-shot status read. It writes the same status and error state as the polling loop,
    // so whichever call finishes last decides what is shown.
    fun refreshStatus(current: DemoPairing) {
        busy = true
        scope.launch {
            error = null
            runCatching { status = withContext(Dispatchers.IO) {
                connection.status(current)
            } }.onFailure { error = it.message ?: "Could not read connection status" }
            busy = false
        }
    }

    // Keep the pairing code out of screenshots and recents while the dialog is shown.
    DisposableEffect(Unit) {
        // When LocalContext is not an Activity, every window call below is skipped and the dialog
        // runs without the secure flag.
        val activity = context as? Activity
        val shouldClear = activity?.window?.attributes?.let {
            it.flags and WindowManager.LayoutParams.FLAG_SECURE == 0
        } ?: false
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { if (shouldClear) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    // Keyed on the pairing id: a null pairing ends the effect at once, and a new id cancels the
    // old loop and starts a fresh one.
    LaunchedEffect(pairing?.id) {
        val current = pairing ?: return@LaunchedEffect
        // Runs until the key changes or the dialog leaves composition, because the cancelled scope
        // makes isActive false or makes delay throw.
        while (isActive) {
            try {
                status = withContext(Dispatchers.IO) { connection.status(current) }
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed poll clears status, so the view falls back to "waiting for MT4
                // terminal" and does not keep showing stale figures.
                status = null
                error = e.message ?: "Connection unavailable"
            }
            // The delay comes after each attempt, so the first status read happens as soon as the
            // pairing appears.
            delay(10_000)
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("MT4 DEMO") },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "Broker directory \u00e2\u2030\u00a0 tested integration or Philippine authorization. " +
                    "Check eligibility directly with the broker. Broker passwords stay in MT4."
                )
                // Copied into a local val so that smart casting works and the whole branch uses
                // one consistent pairing snapshot.
                val current = pairing
                if (current == null) {
                    Box {
                        OutlinedButton(onClick = { menuExpanded = true }, enabled = !busy) {
                            Text(selectedBroker.name)
                        }
                        DropdownMenu(menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            connection.brokers.forEach { broker ->
                                DropdownMenuItem(
                                    text = { Text(broker.name) },
                                    onClick = { selectedBroker = broker; menuExpanded = false }
                                )
                            }
                        }
                    }
                    Text("MT4 search hint: ${selectedBroker.searchHint}")
                    // Hands the selected broker's setupUrl to whatever app handles ACTION_VIEW.
                    TextButton(onClick = {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selectedBroker.setupUrl)))
                    }) { Text("Open broker setup page") }
                    Button(onClick = { requestPairing() }, enabled = !busy) {
                        Text("Create secure demo pairing")
                    }
                } else {
                    // pairUntil and expiresAt are read as epoch seconds; Instant renders them as
                    // ISO-8601 UTC text.
                    val pairUntilTime = Instant.ofEpochSecond(current.pairUntil)
                    val expiresAtTime = Instant.ofEpochSecond(current.expiresAt)
                    Text("Pair by ${pairUntilTime}. Connection expires $expiresAtTime.")
                    Text(
                        "1. Log in to your demo account in desktop MT4.\n" +
                        "2. Compile the FXDESK monitor in MetaEditor and attach it to a chart.\n" +
                        "3. Add https://fxdesk.example to allowed WebRequest URLs.\n" +
                        "4. Paste the pairing code into its PairingCode input."
                    )
                    TextButton(onClick = {
                        context.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://fxdesk.example/downloads/FXDESK-MT4-Demo-Monitor.mq4")
                        ))
                    }) { Text("Download MT4 monitor") }
                    // The code goes on the system clipboard under a fixed label, replacing the
                    // current primary clip.
                    TextButton(onClick = {
                        val clip = ClipData.newPlainText("FXDESK demo pairing", current.pairingCode)
                        clip.description.extras = PersistableBundle().apply {
                            // EXTRA_IS_SENSITIVE asks the system not to show the copied code in
                            // clipboard previews.
                            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                        }
                        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        manager.setPrimaryClip(clip)
                    }) { Text("Copy pairing code") }

                    val snapshot = status
                    // A missing or JSON-null telemetry field gives null here, which both the
                    // freshness check and the rows below treat as no terminal data.
                    val telemetry = snapshot?.get("telemetry")
                        ?.takeIf { !it.isJsonNull }
                        ?.asJsonObject
                    // Fresh needs the server's fresh flag, a connected terminal, and quote age
                    // plus seconds since receivedAt (never negative) at most 15. For example,
                    // quoteAge 3.0 received 5 s ago gives 8 and counts as fresh, while 12.0
                    // received 5 s ago gives 17 and does not. A missing quoteAge counts as
                    // Double.MAX_VALUE, and a missing receivedAt counts as 0, which makes the
                    // elapsed time the whole epoch; either one makes it stale.
                    val freshStatus =
                        snapshot?.get("fresh")?.asBoolean == true &&
                        telemetry?.get("terminalConnected")?.takeIf { it.isJsonPrimitive }?.asBoolean == true &&
                        (telemetry?.get("quoteAge")?.takeIf { it.isJsonPrimitive }?.asDouble ?: Double.MAX_VALUE) + (
                            System.currentTimeMillis() / 1000 -
                            (snapshot?.get("receivedAt")?.asLong ?: 0L)
                        ).coerceAtLeast(0L) <= 15.0
                    // Of the two non-fresh cases, no telemetry at all means the terminal has not
                    // reported yet, while telemetry that fails the check means stale data.
                    Text(
                        if (freshStatus) "DEMO TELEMETRY RECEIVED" else {
                            if (telemetry == null) "WAITING FOR MT4 TERMINAL"
                            else "STALE / WAITING FOR A NEW QUOTE"
                        },
                        color = MaterialTheme.colorScheme.primary
                    )
                    if (telemetry != null) {
                        // Each label maps to a telemetry key. A missing or non-primitive value
                        // shows "Unavailable", and numbers are shown through asString.
                        listOf(
                            "Broker company" to "company",
                            "Account" to "account",
                            "Server" to "server",
                            "Symbol" to "symbol",
                            "Bid" to "bid",
                            "Ask" to "ask",
                            "Digits" to "digits",
                            "Minimum lot" to "lotMin",
                            "Lot step" to "lotStep",
                            "Stop distance (points)" to "stopPoints",
                            "Freeze distance (points)" to "freezePoints",
                            "Protocol" to "transport"
                        ).forEach { (label, key) ->
                            val value = telemetry.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: "Unavailable"
                            Text("$label: $value")
                        }
                    }
                    Text(
                        "Settings are reported by your terminal, not guessed from a broker name. " +
                        "The broker host and transport are managed by MT4. This connection does " +
                        "not replace the paper feed or send orders."
                    )
                    // Disabled while any request is in flight, as are the pairing and revoke
                    // buttons, so only one user-started call runs at a time.
                    OutlinedButton(onClick = { refreshStatus(current) }, enabled = !busy) { Text("Refresh telemetry") }
                    // The one way to end a stored pairing: revoked on the server, then forgotten here.
                    OutlinedButton(onClick = {
                        busy = true
                        scope.launch { revokeAndReset(connection, current, pairingState, statusState, errorState, busyState) }
                    }, enabled = !busy) { Text("Revoke pairing") }
                }
                // busy is set by the button handlers only; the background polling loop never shows
                // this indicator.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Shows the last message from any failed call; a successful poll or a new request
                // clears it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Text(
                    "Demo order execution has not been implemented or validated. " +
                    "No listed broker is marked demo-tested yet.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
