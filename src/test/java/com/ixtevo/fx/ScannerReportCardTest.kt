/*
 * Checks that exporting from ScannerReportCard starts a chooser whose inner send intent carries a
 * FileProvider URI holding the report text. A report is generated from empty inputs with fixed
 * parameters, and the card is composed in a launched ComponentActivity. The two buttons are
 * clicked in turn before the started intent is inspected.
 */
package com.ixtevo.fx

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixtevo.fx.intelligence.OpportunityFeatures
import com.ixtevo.fx.intelligence.OpportunityParameters
import com.ixtevo.fx.intelligence.ScannerReporter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScannerReportCardTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun shareHandsTheReportFileToTheChooserThroughTheFileProvider() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Needed so that ActivityScenario can launch ComponentActivity under Robolectric.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        val parameters = OpportunityParameters("opportunity-h1", "o1", OpportunityFeatures.names, List(14) { 0.0 }, List(14) { 1.0 }, List(29) { 0.0 },
            1.0, .6, false, .4, .5, 3, .1, 0.0, .1, "2024-01-01", "2024-06-30", emptyList())
        val report = ScannerReporter.generate(emptyList(), emptyMap(), 1_000, false, parameters, 0, "abc")
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { ScannerReportCard(report, 1_000, false) {} } }
            rule.onNodeWithText("READ / SHARE REPORT").performClick()
            rule.onNodeWithText("SAVE / SHARE EXPORT").performClick()
            var chooser: Intent? = null
            // Polls the shadow application for the next started activity and keeps the first one
            // found; runUntil advances the main looper in real time meanwhile.
            runUntil { shadowOf(app).nextStartedActivity?.also { chooser = it } != null }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            // The chooser wraps the actual send intent in EXTRA_INTENT; the class-taking
            // getParcelableExtra is the API 33 form.
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals(listOf("text/markdown", "com.ixtevo.fx.updates"), listOf(send.type, uri.authority))
            // Reading the URI back through the content resolver must give exactly the report body.
            assertEquals(report.body, app.contentResolver.openInputStream(uri)!!.reader().readText())
        }
    }
}
