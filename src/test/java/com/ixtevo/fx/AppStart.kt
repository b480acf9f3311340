package com.ixtevo.fx

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (README): launches MainActivity through the manifest's
 * launcher intent, clicks the texts of -Dstart.clicks (separated by ';') as they appear, keeps the
 * main looper running in real time for -Dstart.seconds, then prints the screen's texts and writes
 * -Dstart.png. Excluded from the test run; started by tools/start.sh.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h3200dp")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StandIns.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) { "no launcher activity" }
        ActivityScenario.launch<MainActivity>(launch).use {
            System.getProperty("start.clicks").orEmpty().split(';').filter { it.isNotBlank() }.forEach { text ->
                rule.waitForText(text, substring = false, timeoutMs = 60_000)
                rule.onAllNodesWithText(text)[0].performClick()
                println("clicked: $text")
            }
            val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "10").toLong() * 1000
            runUntil(Long.MAX_VALUE) { System.currentTimeMillis() >= end }
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printTexts(it) }
            val png = File(System.getProperty("start.png") ?: "target/screen.png")
            it.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("screen written to ${png.absolutePath}")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
