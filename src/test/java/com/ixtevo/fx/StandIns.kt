package com.ixtevo.fx

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts and stops stubs/standin.py, the local stand-in for the servers the app calls. */
object StandIns {
    private var process: Process? = null

    fun start() {
        if (listening()) return
        File("target").mkdirs()
        process = ProcessBuilder("python3", "stubs/standin.py", "--dir", "stubs/run")
            .redirectErrorStream(true).redirectOutput(File("target/standin.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) { if (listening()) return; Thread.sleep(100) }
        error("stand-in did not start; see target/standin.log")
    }

    fun stop() {
        // Robolectric's sandbox loads its own copy of this object, so the process may have been
        // started by the other copy: stop it as this JVM's child.
        ProcessHandle.current().children().filter { it.info().commandLine().orElse("").contains("standin.py") }
            .forEach { it.destroy(); it.onExit().get() }
        process = null
        repeat(50) { if (!listening()) return; Thread.sleep(100) }
    }

    private fun listening() = runCatching { Socket("127.0.0.1", 443).close(); true }.getOrDefault(false)
}

/**
 * Runs the main looper in real time (Robolectric's clock only moves when it is idled) until
 * [done] holds, and fails after [timeoutMs].
 */
fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val start = System.currentTimeMillis(); var last = start
    while (!done()) {
        check(System.currentTimeMillis() - start < timeoutMs) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now
    }
}

/** [runUntil] with the screen's current texts as the condition. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    runUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Robolectric keeps statics between tests, and AndroidViewModelFactory keeps the first test's
 * Application in one: clear it so each test's ViewModel gets that test's Application (and storage).
 * Order it before the compose rule, which launches the activity.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
}
