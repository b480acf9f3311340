/*
 * Renders two Compose cards for a market-scanner screen: one that summarizes the latest scan
 * report and can export it, and one that shows a training review bundled as a JSON asset.
 * ScannerReportCard holds no report data of its own. The caller passes in the report, the current
 * clock value, a busy flag and a generate callback, and the card only displays these and invokes
 * the callback. Reading the report opens a dialog that renders its markdown-like body line by
 * line. Sharing first writes the body to a cache file on the IO dispatcher, then turns it into a
 * FileProvider URI and sends it through a chooser. TrainingReviewCard parses its asset once per
 * composition and draws nothing if the asset cannot be read or parsed.
 */
package com.ixtevo.fx

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import com.ixtevo.fx.intelligence.ScannerReport
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The caller owns report, now and busy, so staleness and button state change only when it
 * recomposes this card with new values.
 */
@Composable
fun ScannerReportCard(
    report: ScannerReport?,
    now: Long,
    busy: Boolean,
    generate: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // rememberSaveable keeps the dialog open across configuration changes such as rotation, while
    // shareError below uses plain remember and is lost on them.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var shareError by remember { mutableStateOf<String?>(null) }
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface),
        border = BorderStroke(1.dp, colorScheme.outlineVariant),
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("MODEL-DRIVEN SCAN REPORT", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Text(
                if (report == null) {
                    "Your current-market briefing"
                } else {
                    // A null bestPair means no qualifying setup, so the headline falls back to the
                    // WAIT text. A pair "X" shows as "X · qualifying paper setup".
                    report.bestPair
                        ?.plus(" · qualifying paper setup")
                        ?: "WAIT · no qualifying setup"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            if (report == null) {
                Text("Every completed scan produces a saved result with model evidence, live-data checks and reasons to wait.", style = MaterialTheme.typography.bodyMedium)
            } else {
                // Keyed on generatedAt, so the timestamp is formatted again only when a different
                // report arrives, using the device's default time zone.
                val time = remember(report.generatedAt) {
                    Instant.ofEpochMilli(report.generatedAt).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("MMM d, HH:mm:ss"))
                }
                Text(
                    "$time · ${report.mode}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Both values are epoch milliseconds. For example, generatedAt 1000 and now 17000
                // give a difference of 16000, which exceeds 15000 and shows the stale warning. A
                // difference of exactly 15000 still counts as fresh.
                if (now - report.generatedAt > 15_000) {
                    Text(
                        "Saved snapshot — refresh before acting on current prices.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "${report.candidates} qualifying pair(s) · all three analyzed",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Disabled while busy so the caller cannot be asked for a second report while one is
            // in progress.
            OutlinedButton(
                onClick = generate,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Icon(
                    Icons.Default.Refresh,
                    null,
                    Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("GENERATE NEW REPORT")
            }
            if (report != null) {
                Button(
                    onClick = { showDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Article, null)
                    Spacer(Modifier.width(6.dp))
                    Text("READ / SHARE REPORT")
                }
            }
            // Appears only after a share attempt has failed inside the coroutine below.
            shareError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Requiring report != null here keeps the dialog from opening without a report, even though
    // showDialog is restored on its own by rememberSaveable.
    if (showDialog && report != null) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Model-driven scan report") },
            text = {
                SelectionContainer {
                    Column(
                        Modifier
                            .heightIn(max = 430.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Blank lines are dropped. "## Summary" becomes the heading "Summary". "
                        // - item" keeps the body style because only a leading '#' marks a heading,
                        // though its leading spaces are still trimmed away.
                        report.body.lines().filter { it.isNotBlank() }.forEach { line ->
                            val clean = line.trimStart('#', ' ')
                            val isHeading = line.startsWith("#")
                            Text(
                                clean,
                                color = if (isHeading) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                                style = if (isHeading) {
                                    MaterialTheme.typography.titleMedium
                                } else {
                                    MaterialTheme.typography.bodySmall
                                },
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // File creation and writing run on the IO dispatcher so they stay off
                            // the main thread. The chooser is started back on the scope's
                            // dispatcher.
                            val uri = withContext(Dispatchers.IO) {
                                // check throws IllegalStateException when the directory neither
                                // exists nor can be created. The catch below turns that into
                                // shareError.
                                val dir = File(context.cacheDir, "scanner-reports").apply { check(isDirectory || mkdirs()) }
                                // The name depends only on generatedAt, so sharing the same report
                                // again overwrites the same cache file.
                                val file = File(dir, "ACME-MARKETS-report-${report.generatedAt}.md")
                                file.writeText(report.body)
                                // getUriForFile throws IllegalArgumentException unless the
                                // "<package>.updates" authority names a FileProvider whose paths
                                // cover this cache subdirectory. That failure also ends in the
                                // catch.
                                FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
                            }
                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the
                            // content URI without file access of its own.
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("text/markdown")
                                .putExtra(Intent.EXTRA_SUBJECT, "ACME MARKETS scanner report")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(Intent.createChooser(send, "Save or share scanner report"))
                        } catch (e: Exception) {
                            // Any exception from writing the file, building the URI or starting
                            // the activity lands here and is shown under the card's buttons.
                            shareError = "Could not open sharing. The report is still saved in the app."
                        }
                    }
                }) { Text("SAVE / SHARE EXPORT") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Close") } },
        )
    }
}

/**
 * Takes no parameters. All of its content comes from the bundled training-review.json asset.
 */
@Composable
fun TrainingReviewCard() {
    val context = LocalContext.current
    // remember without keys parses the asset once while this card stays in composition.
    // runCatching turns a missing asset or malformed JSON into null, and the elvis return then
    // leaves the composable having emitted nothing.
    val review = remember {
        runCatching {
            context.assets.open("training-review.json").bufferedReader().use {
                JsonParser.parseString(it.readText()).asJsonObject
            }
        }.getOrNull()
    } ?: return
    // Details start collapsed and, because the flag is saveable, keep their expanded state across
    // configuration changes.
    var showDetails by rememberSaveable { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp)) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("TRAINING REVIEW", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            // This headline is fixed text and does not depend on any value read from the asset.
            Text("70–80% target: not established", style = MaterialTheme.typography.titleMedium)
            Text(review["summary"].asString, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { showDetails = !showDetails }) {
                Text(if (showDetails) "HIDE TRAINING REVIEW" else "REVIEW TRAINING RESULTS")
            }
            if (showDetails) {
                // Each experiment entry is read for name, winRate, trades and decision, and these
                // are rendered as one line per entry.
                review["experiments"].asJsonArray.forEach { item ->
                    val o = item.asJsonObject
                    // winRate is treated as a fraction and formatted with Locale.US so the decimal
                    // separator is always a dot. For example, winRate 0.625 with 40 trades shows
                    // as "62.5% / 40 benchmark trades".
                    Text(
                        "${o["name"].asString}: ${String.format(Locale.US, "%.1f", o["winRate"].asDouble * 100)}% / ${o["trades"].asInt} benchmark trades · ${o["decision"].asString}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    "Training uses real two-year H1 observations, purged chronological folds, calibration and spread/slippage costs. The benchmark period was already used in earlier research; it is not fresh independent validation. No model is promoted solely for fitting its training data well.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
