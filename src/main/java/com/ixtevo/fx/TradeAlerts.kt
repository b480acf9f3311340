/*
 * Turns committed trade transitions into system notifications and also posts account-protection
 * alerts. committed walks a transition's events and hands opens, closes and risk rejections to
 * post. Rejections go through account, which uses the recent map to hold back repeats of one key
 * for five minutes. post reads the current preferences on every call, so changes to alerts, sound
 * or haptics apply from the next notification.
 */
package com.ixtevo.fx

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.ixtevo.fx.trading.Transition
import java.math.RoundingMode

/** Committed paper-trade and account-protection notifications. */
class TradeAlerts(private val context: Context, private val preferences: ExperiencePreferences) {
    /**
     * Asserted non-null, so construction throws if the service lookup returns null.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Maps each account key to the wall-clock millis of its last successful post. Entries are
     * never removed.
     */
    private val recent = mutableMapOf<String, Long>()

    /**
     * Below API 33 there is no runtime notification permission, so on those versions only the
     * system enabled switch is checked.
     */
    fun allowed(): Boolean = manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * findLast picks the latest position or trade whose id is a prefix of the event detail. Events
     * with no match, or with other actions, post nothing. A rejection alerts only when its detail
     * contains one of the listed risk keywords, ignoring case, and the detail also becomes part of
     * its throttle key.
     */
    fun committed(transition: Transition) {
        transition.events.forEach { event ->
            when (event.action) {
                "OPEN" -> transition.state.positions.findLast { event.detail.startsWith(it.id) }?.let {
                    post(event.id, "Paper ${it.intent.side.name.lowercase()} opened", "${it.intent.symbol.code} · ${it.intent.lots} lot · SL ${it.intent.stopLoss} · TP ${it.intent.takeProfit}")
                }
                "CLOSE" -> transition.state.trades.findLast { event.detail.startsWith(it.positionId) }?.let {
                    // Profit is rounded half-even to cents, so 12.345 shows as 12.34 and 12.355 as
                    // 12.36.
                    post(event.id, "Paper trade closed · ${it.reason}", "${it.intent.symbol.code} · ${it.profit.setScale(2, RoundingMode.HALF_EVEN)} USD realized")
                }
                "REJECTED" -> listOf("margin", "daily loss", "weekly loss", "drawdown", "consecutive", "exposure").firstOrNull { event.detail.contains(it, true) }?.let { account("risk-${event.detail}", "Account protection", event.detail) }
            }
        }
    }

    fun account(key: String, title: String, detail: String) {
        // A key never seen reads as 0, so its first post always passes. After that, 300,000 ms
        // (five minutes) must pass since its last success. The time is stored only when post
        // returns true, so a suppressed or failed post does not start the window.
        val now = System.currentTimeMillis(); if (now - (recent[key] ?: 0L) >= 300_000L && post(key, title, detail)) recent[key] = now
    }
    /**
     * The millisecond suffix gives each test its own key, and so usually its own notification id.
     */
    fun test(): Boolean = post("test-${System.currentTimeMillis()}", "IXTEVO FX · Test alert", "Trade and account notifications are enabled on this device.")

    private fun post(key: String, title: String, detail: String): Boolean {
        // Returns false without posting when alerts are off in preferences or the system blocks
        // notifications.
        val settings = preferences.state.value; if (!settings.alerts || !allowed()) return false
        // A channel's sound and vibration cannot change after it is created, so each sound and
        // haptics pair gets its own channel id. Registering an existing id again leaves those
        // settings as they were first created.
        val id = "trades-${if (settings.sound) "sound" else "silent"}-${if (settings.haptics) "vibrate" else "still"}"
        manager.createNotificationChannel(NotificationChannel(id, "Trade & account alerts${if (settings.sound) " with sound" else " (silent)"}", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Committed virtual trades and account protection events"; enableVibration(settings.haptics); setSound(if (settings.sound) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) else null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        })
        val open = Intent(context, MainActivity::class.java).putExtra("destination", "PORTFOLIO").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The constant request code 100 with FLAG_UPDATE_CURRENT means every alert shares one
        // PendingIntent that opens the portfolio.
        val pending = PendingIntent.getActivity(context, 100, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // VISIBILITY_PRIVATE hides the title and text on a secure lock screen. Auto-cancel
        // dismisses the notification when tapped.
        val notification = Notification.Builder(context, id).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(detail).setStyle(Notification.BigTextStyle().bigText(detail)).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_STATUS).build()
        // The id is the key's hash with its sign bit cleared, then raised to at least 100, so a
        // hash of 42 becomes 100. A repeated key replaces its earlier notification. Any exception
        // from notify yields false.
        return runCatching { manager.notify(key.hashCode().and(0x7FFFFFFF).coerceAtLeast(100), notification); true }.getOrDefault(false)
    }
}
