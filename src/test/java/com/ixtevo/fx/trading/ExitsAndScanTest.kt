/*
 * Covers AdaptiveExits.propose, which suggests new stop and target levels for an open position,
 * and AutoScanPolicy. AutoScanPolicy says why an automatic entry must wait and builds an assisted
 * setup from ATR. The default position is a 0.5-lot EUR/USD buy at 1.10000, with a 1.09900 stop
 * and a 1.10300 target. The clock is fixed at 10,000,000 ms. Levels are compared as plain strings,
 * so the five-decimal scale of a proposal matters.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.risk.OrderIntent
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ExitsAndScanTest {
    private val now = 10_000_000L
    private val eu = ForexSymbol("EUR", "USD")
    private fun tick(bid: String, ask: String, s: ForexSymbol = eu, t: Long = now) = Tick(s, bid.decimal(), ask.decimal(), t, "p", DataSource.REAL)
    private fun pos(side: Side = Side.BUY, stop: String = "1.09900", tp: String = "1.10300", s: ForexSymbol = eu) =
        Position("p", OrderIntent(s, side, "0.5".decimal(), stop.decimal(), tp.decimal()), "1.10000".decimal(), "100".decimal(), "50".decimal(), 0,
            "0.0001".decimal(), "0".decimal(), OrderType.MARKET)
    /**
     * Defaults: a current tick with the bid 0.001 above entry, ATR 0.002, a context one hour old,
     * no continuation and no earlier adjustment.
     */
    private fun propose(p: Position = pos(), t: Tick = tick("1.10100", "1.10110"), atr: String = "0.002", context: Long = now - 3_600_000,
        continuation: Boolean = false, last: Long = 0) = AdaptiveExits.propose(p, t, now, atr.decimal(), context, continuation, last)
    private fun levels(a: ExitAdjustment?) = a?.let { it.stop.toPlainString() to it.target.toPlainString() }

    @Test fun adaptiveExitsMoveStopsOnlyProtectively() {
        // With the bid 0.001 in profit, the stop moves to 1.10014, just above entry, and the
        // target stays.
        assertEquals("1.10014" to "1.10300", levels(propose()))
        // With a tighter ATR the stop trails at bid minus ATR: 1.10200 − 0.000805 = 1.101195. It
        // is written as 1.10119, rounded down for a buy so it never sits above the computed level.
        assertEquals("1.10119" to "1.10300", levels(propose(t = tick("1.10200", "1.10210"), atr = "0.000805", continuation = true)))
        val near = pos(tp = "1.10230")
        // Near the target and with continuation flagged, the target moves out from 1.10230 to
        // 1.10270. Without the flag it stays.
        assertEquals("1.10120" to "1.10270", levels(propose(near, tick("1.10200", "1.10210"), "0.0008", continuation = true)))
        assertEquals("1.10120" to "1.10230", levels(propose(near, tick("1.10200", "1.10210"), "0.0008")))
        // The stop 1.10270 is the 1.10350 bid less 0.0008.
        assertEquals("1.10270" to "1.10400", levels(propose(pos(tp = "1.10380"), tick("1.10350", "1.10360"), "0.0008", continuation = true)))
        val sell = pos(Side.SELL, "1.10100", "1.09700")
        // The sell mirrors the buy: 1.09986 sits just below entry, and 1.09800 + 0.000805 =
        // 1.098805 is rounded up to 1.09881.
        assertEquals("1.09986" to "1.09700", levels(propose(sell, tick("1.09890", "1.09900"))))
        assertEquals("1.09881" to "1.09700", levels(propose(sell, tick("1.09790", "1.09800"), "0.000805")))
        // A context exactly two hours old is still accepted, while one more millisecond is refused
        // below.
        assertEquals("1.10014" to "1.10300", levels(propose(context = now - 7_200_000)))
    }

    @Test fun adaptiveExitsDeclineWhenConditionsFail() {
        val gu = ForexSymbol("GBP", "USD")
        // There is no proposal for a tick of another symbol, a tick 20 s old, a context older than
        // two hours or in the future, or a zero ATR.
        assertNull(propose(pos(s = gu), tick("1.10100", "1.10110", gu)))
        assertNull(propose(t = tick("1.10100", "1.10110", t = now - 20_000)))
        assertNull(propose(context = now - 7_200_001))
        assertNull(propose(context = now + 1))
        assertNull(propose(atr = "0"))
        // An adjustment 14,999 ms earlier blocks a new one, so proposals are at least 15 s apart.
        assertNull(propose(last = now - 14_999))
        // A four-pip spread, an ATR of 0.0006, a bid of 1.10099 instead of 1.10100, or a stop
        // already at 1.10005 each give null.
        assertNull(propose(t = tick("1.10100", "1.10140"), atr = "0.01"))
        assertNull(propose(atr = "0.0006"))
        assertNull(propose(t = tick("1.10099", "1.10109")))
        assertNull(propose(pos(stop = "1.10005")))
    }

    @Test fun scanWaitsForSlotsSideFreshScanAndCooldowns() {
        // An empty REAL account. Each case below changes one input.
        val empty = BrokerState(source = DataSource.REAL, createdAt = 0)
        fun held(side: Side) = pos(side)
        fun order(side: Side) = PendingOrder("o", held(side).intent, OrderType.BUY_LIMIT, "1".decimal(), 0)
        // Asks on behalf of a BUY. By default the scan finished 10 s ago and no entry has been
        // tried.
        fun reason(a: BrokerState = empty, scanAt: Long = now - 10_000, last: Long = 0) = AutoScanPolicy.waitingReason(a, Side.BUY, now, scanAt, last)
        val one = BigDecimal.ONE
        // A trade closed 30 s before now, used for the scan and close-cooldown cases.
        val trade = ClosedTrade("t", "p", held(Side.BUY).intent, one, one, 0, now - 30_000, one, "x", one, one, one, one, OrderType.MARKET)
        assertNull(reason())
        // One position plus one order on the same side leaves room. Two positions plus one order
        // fill all three slots.
        assertNull(reason(empty.copy(positions = listOf(held(Side.BUY)), orders = listOf(order(Side.BUY)))))
        assertEquals("Three slots occupied (positions + pending orders)",
            reason(empty.copy(positions = List(2) { held(Side.SELL) }, orders = listOf(order(Side.BUY)))))
        val opposing = "Waiting for existing opposing exposure to close"
        // An opposite SELL position or order blocks a BUY until it is gone.
        assertEquals(opposing, reason(empty.copy(positions = listOf(held(Side.SELL)))))
        assertEquals(opposing, reason(empty.copy(orders = listOf(order(Side.SELL)))))
        val scan = "Waiting for a new online scan"
        // The scan must be strictly newer than the last entry attempt and the last close. Equal
        // times wait.
        assertEquals(scan, reason(last = now - 10_000))
        assertEquals(scan, reason(empty.copy(trades = listOf(trade)), scanAt = now - 30_000))
        // A scan may be at most 90,000 ms old and never in the future.
        assertEquals(scan, reason(scanAt = now - 90_001))
        assertEquals(scan, reason(scanAt = now + 1))
        assertNull(reason(scanAt = now - 90_000, last = now - 90_001))
        // Entry attempts are at least 60,000 ms apart, so 59,999 still waits.
        assertEquals("Entry cooldown · one attempt per minute", reason(scanAt = now - 1, last = now - 59_999))
        assertNull(reason(scanAt = now - 1, last = now - 60_000))
        // A close 30 s ago still holds back a scan made after it.
        assertEquals("Close cooldown · rescan before replacement", reason(empty.copy(trades = listOf(trade)), scanAt = now - 1_000))
    }

    @Test fun assistedSetupUsesAtrMultiplesAndHalfPercentRisk() {
        val t = tick("1.1000", "1.1001")
        // Entry is the ask plus 0.00002, 1.10012. The stop is 1.5 ATR below, 1.09862, and the
        // target 3 ATR above, 1.10312. Half a percent of 10000 is 50. Dividing by the 0.0015 stop
        // plus 0.00002 exit slippage gives about 32900 units, or 0.32 lots.
        val buy = AutoScanPolicy.assisted(t, Side.BUY, 0.001, "10000".decimal(), "sig", 70)
        assertEquals(listOf("0.32", "1.09862", "1.10312", "sig"), listOf(buy.lots, buy.stopLoss, buy.takeProfit).map { it.stripTrailingZeros().toPlainString() } + buy.signalId)
        // A sell enters at the bid less 0.00002, 1.09998, with both levels mirrored.
        val sell = AutoScanPolicy.assisted(t, Side.SELL, 0.001, "10000".decimal(), "sig", 70)
        assertEquals(listOf("0.32", "1.10148", "1.09698"), listOf(sell.lots, sell.stopLoss, sell.takeProfit).map { it.stripTrailingZeros().toPlainString() })
        // A zero or NaN ATR is refused.
        assertThrows(IllegalArgumentException::class.java) { AutoScanPolicy.assisted(t, Side.BUY, 0.0, BigDecimal.TEN, "s", 1) }
        assertThrows(IllegalArgumentException::class.java) { AutoScanPolicy.assisted(t, Side.BUY, Double.NaN, BigDecimal.TEN, "s", 1) }
    }
}
