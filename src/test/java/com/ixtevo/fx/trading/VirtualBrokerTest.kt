/*
 * Exercises VirtualBroker, a simulated account. Its open, close, placePending, cancel, modify,
 * onTick and metrics calls each take a BrokerState, and all but metrics return a Transition. The
 * Transition carries the next state, its events and any error, so tests chain calls by passing the
 * returned state on. The clock is fixed, and the default quotes are REAL EUR/USD 1.1000/1.1001 and
 * GBP/USD 1.2500/1.2501. Expected entries and exits show fills moved 0.00002 against the trader.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.common.dividedBy
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.risk.RiskLimits
import com.ixtevo.fx.risk.RiskManager
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VirtualBrokerTest {
    private val now = 1_704_888_000_000L // Wednesday 12:00 UTC
    private val hour = 3_600_000L
    private val eu = ForexSymbol("EUR", "USD")
    private val gu = ForexSymbol("GBP", "USD")
    private val broker = VirtualBroker()
    private val none = emptyList<String>()
    private val state = BrokerState(source = DataSource.REAL, createdAt = 0)
    private fun tick(bid: String, ask: String, s: ForexSymbol = eu, t: Long = now, source: DataSource = DataSource.REAL) =
        Tick(s, bid.decimal(), ask.decimal(), t, "p", source)
    /**
     * Keys quotes by each tick's symbol code, the map shape every broker call here takes.
     */
    private fun q(vararg ticks: Tick) = ticks.associateBy { it.symbol.code }
    private val market = q(tick("1.1000", "1.1001"), tick("1.2500", "1.2501", gu))
    private fun intent(side: Side = Side.BUY, stop: String = "1.0980", tp: String = "1.1040", lots: String = "0.1", s: ForexSymbol = eu, signal: String? = null) =
        OrderIntent(s, side, lots.decimal(), stop.decimal(), tp.decimal(), signalId = signal)
    private fun pos(i: OrderIntent = intent(), entry: String = "1.1000", margin: String = "100", risk: String = "20", id: String = "p") =
        Position(id, i, entry.decimal(), margin.decimal(), risk.decimal(), 0, "0.0001".decimal(), "0.00002".decimal(), OrderType.MARKET)
    /**
     * Only profit and close time vary, which is what the loss-limit cases below change.
     */
    private fun trade(profit: String, closedAt: Long) = ClosedTrade("t", "p", intent(), "1.1".decimal(), "1.1".decimal(), 0, closedAt,
        profit.decimal(), "x", "1".decimal(), "0".decimal(), "0".decimal(), "0".decimal(), OrderType.MARKET)
    private fun eq(expected: String, actual: BigDecimal?) = assertEquals(expected, 0, expected.decimal().compareTo(actual))
    /**
     * Buy and sell intents with levels wide enough for pending orders around the current price.
     */
    private val bl = intent(stop = "1.0960", tp = "1.1050")
    private val sl = intent(Side.SELL, "1.1080", "1.0990")
    /**
     * Turns numbers and numeric strings into plain strings without trailing zeros, so lists
     * compare by value.
     */
    private fun plain(vararg v: Any?) = v.map { (it as? BigDecimal ?: BigDecimal(it as String)).stripTrailingZeros().toPlainString() }
    private fun actions(t: Transition) = t.events.map { it.action }
    private fun open(s: BrokerState, i: OrderIntent = intent(), quotes: Map<String, Tick> = market) = broker.open(s, i, quotes, now)

    @Test fun openAndPartialCloseSplitCommissionMarginAndRisk() {
        // Charges 2 per lot per side. The default broker elsewhere charges none, as the exact
        // −11.2 below shows.
        val b = VirtualBroker(RiskManager(RiskLimits(commissionPerLotSide = "2".decimal())))
        val opened = b.open(state, intent(signal = "s1"), market, now)
        assertEquals(listOf("OPEN"), actions(opened))
        val p = opened.state.positions.single()
        // The entry 1.10012 is the ask plus slippage, and the margin is 11001.2 over 30. Initial
        // risk 21.8 is 21.4 of price risk plus 0.4 commission for both sides of 0.1 lot. The
        // balance drops only by the opening side, 0.2.
        assertEquals(plain("1.10012", "366.706666666667", "21.8", "9999.8"), plain(p.entry, p.margin, p.initialRisk, opened.state.balance))
        val again = b.open(opened.state, intent(signal = "s1"), market, now)
        // A reused signal id is refused, yet revision still moves to 2.
        assertEquals("Signal already processed", again.error)
        assertEquals(2L, again.state.revision)
        val exit = q(tick("1.1050", "1.1051"))
        // Closes 0.03 lots at a 1.1050 bid. The exit is 1.10498, so the gross is 3000 × 0.00486 =
        // 14.58. The trade shows 14.46 after 0.12 commission for both sides. The balance gains
        // 14.58 − 0.06 = 14.52, reaching 10014.32, because the opening side was already paid.
        val part = b.close(again.state, p.id, "0.03".decimal(), exit, now)
        val t = part.state.trades.single()
        val rest = part.state.positions.single()
        assertEquals(plain("1.10498", "14.46", "0.12", "6.54", "10014.32", "0.07", "15.26", "256.6946666666669"),
            plain(t.exit, t.profit, t.commission, t.initialRisk, part.state.balance, rest.intent.lots, rest.initialRisk, rest.margin))
        val all = b.close(part.state, p.id, null, exit, now)
        assertEquals(0, all.state.positions.size)
        // The rest closes for 7000 × 0.00486 = 34.02, less 0.28 commission, which is 33.74.
        eq("33.74", all.state.trades.last().profit)
    }

    @Test fun closeRulesAndRejections() {
        val s = state.copy(positions = listOf(pos()))
        // The base state holds a single buy with id "p".
        fun error(quotes: Map<String, Tick>, lots: String? = null, id: String = "p") = broker.close(s, id, lots?.decimal(), quotes, now).error
        assertEquals("Position not found", error(market, id = "x"))
        assertEquals("Market data unavailable", error(emptyMap()))
        // A closing quote 20 s old, or one from MOCK data, is refused.
        assertEquals("Stale or invalid closing quote", error(q(tick("1.1", "1.1", t = now - 20_000))))
        assertEquals("Stale or invalid closing quote", error(q(tick("1.1", "1.1", source = DataSource.MOCK))))
        // A volume of zero, one above the 0.1 held, and one off the 0.01 step are all refused.
        listOf("0", "0.11", "0.015").forEach { assertEquals(it, "Invalid partial close volume", error(market, it)) }
        val big = ForexSymbol("EUR", "USD", minimumLot = "0.05".decimal())
        val bs = state.copy(positions = listOf(pos(intent(s = big))))
        val bq = q(tick("1.1", "1.1001", big))
        // With a 0.05 minimum lot, closing 0.07 of 0.1 would leave 0.03, so it is refused. Closing
        // 0.05 leaves exactly the minimum and passes.
        assertEquals("Invalid partial close volume", broker.close(bs, "p", "0.07".decimal(), bq, now).error)
        assertNull(broker.close(bs, "p", "0.05".decimal(), bq, now).error)
        val sell = broker.close(state.copy(positions = listOf(pos(intent(Side.SELL, "1.1030", "1.0950")))), "p", null, q(tick("1.1010", "1.1011")), now)
        // A sell closes at the ask plus slippage, 1.10112, losing 10000 × 0.00112 = 11.2.
        eq("1.10112", sell.state.trades.single().exit)
        eq("-11.2", sell.state.trades.single().profit)
        val uj = ForexSymbol("USD", "JPY", pip = "0.01".decimal())
        // With a 0.01 pip the exit works out to 149.498. 10000 × −0.502 gives −5020 JPY, which is
        // turned into USD by dividing by the 149.50 bid.
        val jpy = broker.close(state.copy(positions = listOf(pos(intent(stop = "140", tp = "160", s = uj), "150.00"))), "p", null, q(tick("149.50", "149.53", uj)), now)
        eq(("-5020".decimal() * BigDecimal.ONE.dividedBy("149.50".decimal())).toPlainString(), jpy.state.trades.single().profit)
    }

    @Test fun openRejectsWithoutSoundMarketData() {
        assertEquals("Market data unavailable", open(state, quotes = emptyMap()).error)
        // Opening needs a quote from the session's data source that is fresh. A 20 s old quote is
        // refused.
        assertEquals("Session data source mismatch", open(state, quotes = q(tick("1.1", "1.1001", source = DataSource.MOCK))).error)
        assertEquals("Stale quote", open(state, quotes = q(tick("1.1", "1.1001", t = now - 20_000))).error)
        val eg = ForexSymbol("EUR", "GBP")
        // EUR/GBP risk needs a GBP rate, and no GBP quote is supplied.
        assertEquals("Fresh account-currency conversion unavailable", open(state, intent(s = eg), q(tick("0.86", "0.8601", eg))).error)
        val held = state.copy(positions = listOf(pos()))
        val gi = intent(stop = "1.2480", tp = "1.2540", s = gu)
        // Opening GBP/USD while holding EUR/USD also needs a fresh EUR/USD quote to value the held
        // position.
        assertEquals("Position valuation unavailable", open(held, gi, q(tick("1.25", "1.2501", gu))).error)
        assertEquals("Position valuation stale or invalid", open(held, gi, q(tick("1.25", "1.2501", gu), tick("1.1", "1.1001", t = now - 20_000))).error)
        // Several risk failures are joined with "; " in check order.
        assertEquals("Invalid lot size or lot step; Invalid stop loss or take profit", open(state, intent(stop = "1.1000", lots = "0.015")).error)
        // With 1000 closed trades in the session, new entries are refused.
        val full = open(state.copy(trades = List(1000) { trade("1", 0) }))
        assertEquals("Session observation limit reached; archive this session before new entries", full.error)
    }

    @Test fun portfolioLimits() {
        fun error(s: BrokerState) = open(s).error
        // Against a 10000 peak, equity of 8500 (15% down) is refused and 8501 passes.
        assertEquals("Maximum drawdown reached", error(state.copy(balance = "8500".decimal(), peakEquity = "10000".decimal())))
        assertNull(error(state.copy(balance = "8501".decimal(), peakEquity = "10000".decimal())))
        val gi = intent(stop = "1.2400", tp = "1.2600", s = gu)
        // The new trade adds 21.4 of risk. 379 + 21.4 = 400.4 is refused, while 378.6 + 21.4 = 400
        // exactly passes.
        assertEquals("Aggregate portfolio risk exceeded", error(state.copy(positions = listOf(pos(gi, "1.25", risk = "379")))))
        assertNull(error(state.copy(positions = listOf(pos(gi, "1.25", risk = "378.6")))))
        // Three GBP/USD positions plus a new EUR/USD trade breach the USD limit. Three EUR/GBP
        // positions do the same for EUR.
        assertEquals("Currency concentration limit: USD", error(state.copy(positions = List(3) { pos(gi, "1.25", risk = "1", id = "g$it") })))
        val eg = ForexSymbol("EUR", "GBP")
        val egQuotes = market + q(tick("0.86", "0.8601", eg))
        val egs = List(3) { pos(intent(stop = "0.85", tp = "0.87", s = eg), "0.86", risk = "1", id = "e$it") }
        assertEquals("Currency concentration limit: EUR", open(state.copy(positions = egs), quotes = egQuotes).error)
        // On a 9400 balance, a 600 loss two days back hits the weekly limit, while the same loss
        // three days back does not.
        val lost = state.copy(balance = "9400".decimal())
        assertEquals("Maximum weekly loss reached", error(lost.copy(trades = listOf(trade("-600", now - 2 * 24 * hour)))))
        assertNull(error(lost.copy(trades = listOf(trade("-600", now - 3 * 24 * hour)))))
        // A 300 loss an hour ago on a 9700 balance hits the daily limit.
        assertEquals("Maximum daily loss reached", error(state.copy(balance = "9700".decimal(), trades = listOf(trade("-300", now - hour)))))
        // n losses of 1: the newest is ago ms back, and each earlier one a further step back.
        fun losses(n: Int, ago: Long, step: Long = hour) = List(n) { trade("-1", now - ago - it * step) }
        // Five losses within the last day pause entries, while five ending 25 hours ago do not.
        assertEquals("Consecutive loss limit; paused for 24 hours", error(state.copy(trades = losses(5, hour))))
        assertNull(error(state.copy(trades = losses(5, 25 * hour))))
        // Two losses a minute apart, the newest 10 minutes ago, trigger a cooldown that is over by
        // 16 minutes. A zero-profit trade closed after the losses also lets entry through.
        assertEquals("Cooldown after consecutive losses", error(state.copy(trades = losses(2, 600_000, 60_000))))
        assertNull(error(state.copy(trades = losses(2, 960_000, 60_000))))
        assertNull(error(state.copy(trades = losses(2, 660_000, 60_000) + trade("0", now - 600_000))))
    }

    @Test fun pendingOrdersCancelAndMetrics() {
        fun place(type: OrderType, price: String, i: OrderIntent, s: BrokerState = state) = broker.placePending(s, i, type, price.decimal(), market, now)
        // A limit order takes an order slot but opens no position until it fills.
        val limit = place(OrderType.BUY_LIMIT, "1.0990", bl)
        assertEquals(listOf(1, 0), listOf(limit.state.orders.size, limit.state.positions.size))
        assertNull(place(OrderType.BUY_STOP, "1.1050", intent(stop = "1.1020", tp = "1.1110")).error)
        assertNull(place(OrderType.SELL_LIMIT, "1.1050", sl).error)
        val invalid = "Invalid pending order or order limit reached"
        // A buy limit must be below the 1.1001 ask and a buy stop above it. A sell limit must be
        // above the 1.1000 bid and a sell stop below it. Equal prices are refused.
        assertEquals(invalid, place(OrderType.BUY_LIMIT, "1.1001", bl).error)
        assertEquals(invalid, place(OrderType.BUY_STOP, "1.1001", bl).error)
        assertEquals(invalid, place(OrderType.SELL_LIMIT, "1.1000", sl).error)
        assertEquals(invalid, place(OrderType.SELL_STOP, "1.1000", sl).error)
        // The type must match the intent's side, MARKET cannot be pending, and 20 existing orders
        // is the cap.
        assertEquals(invalid, place(OrderType.BUY_LIMIT, "1.0990", intent(Side.SELL, "1.1080", "1.0900")).error)
        assertEquals(invalid, place(OrderType.MARKET, "1.0990", bl).error)
        val twenty = state.copy(orders = List(20) { limit.state.orders[0] })
        assertEquals(invalid, place(OrderType.BUY_LIMIT, "1.0990", bl, twenty).error)
        // A 1.0995 stop lies above the 1.0990 fill price of this buy limit, so the levels are
        // refused.
        assertEquals("Invalid stop loss or take profit", place(OrderType.BUY_LIMIT, "1.0990", intent(stop = "1.0995")).error)
        val id = limit.state.orders[0].id
        val cancelled = broker.cancel(limit.state, id, now)
        // Cancelling emits one CANCEL and empties the orders. A second cancel of the same id
        // reports it missing.
        assertEquals(listOf("CANCEL"), actions(cancelled) + cancelled.state.orders)
        assertEquals("Order not found", broker.cancel(cancelled.state, id, now).error)
        val held = state.copy(positions = listOf(pos(margin = "100"), pos(intent(Side.SELL, "1.1030", "1.0950"), margin = "100", id = "s"), pos(intent(s = gu), "1.25", margin = "300", id = "g")))
        // A floating −2 matches +10 on the buy at bid 1.1010 and −12 on the sell at ask 1.1012,
        // against 1.1000 entries. The margin level 1999.6 is equity 9998 over the 500 total
        // margin, as a percent.
        val m = broker.metrics(held, q(tick("1.1010", "1.1012")), now)
        eq("-2", m.floating)
        eq("1999.6", m.marginLevel)
        // With no margin in use the margin level is null.
        assertNull(broker.metrics(state, market, now).marginLevel)
    }

    @Test fun modifyOnlyTightensStops() {
        val s = state.copy(positions = listOf(pos(), pos(intent(Side.SELL, "1.1030", "1.0950"), id = "s")))
        fun error(id: String, stop: String, tp: String) = broker.modify(s, id, stop.decimal(), tp.decimal(), market, now).error
        // Moving the stop and target both in the trader's favour is accepted and emits MODIFY.
        val ok = broker.modify(s, "p", "1.0990".decimal(), "1.1060".decimal(), market, now)
        assertEquals(listOf("MODIFY", "1.0990", "1.1060"), actions(ok) + ok.state.positions[0].intent.let { listOf(it.stopLoss, it.takeProfit).map { it.toPlainString() } })
        assertNull(error("s", "1.1020", "1.0900"))
        assertEquals("Position not found", error("x", "1.0990", "1.1060"))
        val invalid = "Invalid levels or stop widens risk"
        // Refused: a buy stop moved down or set at the bid, a buy target not above the ask, a sell
        // stop moved up or set at the ask, and a sell target at the bid.
        listOf("p" to ("1.0970" to "1.1060"), "p" to ("1.1000" to "1.1060"), "p" to ("1.0990" to "1.1001"),
            "s" to ("1.1040" to "1.0900"), "s" to ("1.1001" to "1.0900"), "s" to ("1.1020" to "1.1000"))
            .forEach { (id, levels) -> assertEquals("$id $levels", invalid, error(id, levels.first, levels.second)) }
    }

    @Test fun ticksCloseAtStopsAndTargetsOfTheirSymbolOnly() {
        fun reasons(i: OrderIntent, bid: String, ask: String): List<String> {
            // A far-off GBP/USD position rides along, showing that a EUR/USD tick leaves it open
            // and keeps it last.
            val s = state.copy(positions = listOf(pos(i), pos(intent(stop = "2.0", tp = "3.0", s = gu), "1.25", id = "g")))
            val t = tick(bid, ask)
            val next = broker.onTick(s, t, q(t, tick("1.25", "1.2501", gu)), now).state
            assertEquals("g", next.positions.last().id)
            return next.trades.map { it.reason }
        }
        val buy = intent()
        val sell = intent(Side.SELL, "1.1030", "1.0950")
        // A buy is judged on the bid: the stop hits at 1.0980 or below and the target at 1.1040 or
        // above. The ask alone triggers neither.
        assertEquals(listOf("Stop loss"), reasons(buy, "1.0980", "1.0990"))
        assertEquals(none, reasons(buy, "1.0981", "1.0985"))
        assertEquals(listOf("Take profit"), reasons(buy, "1.1040", "1.1041"))
        assertEquals(none, reasons(buy, "1.1039", "1.1045"))
        // A sell is judged on the ask: the stop hits at 1.1030 or above and the target at 1.0950
        // or below.
        assertEquals(listOf("Stop loss"), reasons(sell, "1.1025", "1.1030"))
        assertEquals(none, reasons(sell, "1.1025", "1.1029"))
        assertEquals(listOf("Take profit"), reasons(sell, "1.0945", "1.0950"))
        assertEquals(none, reasons(sell, "1.0949", "1.0951"))
        // A buy whose target lies below its stop reports a stop loss when the bid is past both
        // levels.
        assertEquals(listOf("Stop loss"), reasons(intent(stop = "1.1000", tp = "1.0900"), "1.0950", "1.0951"))
        // A MOCK tick is refused in a REAL session.
        assertEquals("Invalid market tick", broker.onTick(state, tick("1.1", "1.1", source = DataSource.MOCK), market, now).error)
    }

    @Test fun pendingOrdersTriggerOnTheirFillSide() {
        fun fire(type: OrderType, price: String, i: OrderIntent, bid: String, ask: String, s: BrokerState = state): Transition {
            val t = tick(bid, ask)
            return broker.onTick(s.copy(orders = listOf(PendingOrder("o", i, type, price.decimal(), 0))), t, q(t), now)
        }
        fun filled(tr: Transition) = tr.state.positions.singleOrNull()?.orderType
        // The buy limit waits while the ask equals 1.0990 and fills once the ask is below it. The
        // fill emits TRIGGER then OPEN and removes the order.
        assertEquals(1, fire(OrderType.BUY_LIMIT, "1.0990", bl, "1.0989", "1.0990").state.orders.size)
        val fill = fire(OrderType.BUY_LIMIT, "1.0990", bl, "1.0988", "1.0989")
        assertEquals(OrderType.BUY_LIMIT, filled(fill))
        assertEquals(listOf("TRIGGER", "OPEN"), actions(fill))
        assertEquals(0, fill.state.orders.size)
        val bs = intent(stop = "1.1020", tp = "1.1110")
        // A buy stop fills once the ask reaches 1.1050. A sell limit needs the bid above 1.1050,
        // and a sell stop fills once the bid reaches 1.0950.
        assertNull(filled(fire(OrderType.BUY_STOP, "1.1050", bs, "1.1048", "1.1049")))
        assertEquals(OrderType.BUY_STOP, filled(fire(OrderType.BUY_STOP, "1.1050", bs, "1.1049", "1.1050")))
        assertEquals(1, fire(OrderType.SELL_LIMIT, "1.1050", sl, "1.1050", "1.1051").state.orders.size)
        assertEquals(OrderType.SELL_LIMIT, filled(fire(OrderType.SELL_LIMIT, "1.1050", sl, "1.1051", "1.1052")))
        val ss = intent(Side.SELL, "1.0980", "1.0890")
        assertNull(filled(fire(OrderType.SELL_STOP, "1.0950", ss, "1.0951", "1.0952")))
        assertEquals(OrderType.SELL_STOP, filled(fire(OrderType.SELL_STOP, "1.0950", ss, "1.0950", "1.0951")))
        // An order whose signal was already processed triggers and is then rejected, leaving
        // neither an order nor a position.
        val used = fire(OrderType.BUY_LIMIT, "1.0990", bl.copy(signalId = "s"), "1.0988", "1.0989", state.copy(processedSignals = listOf("s")))
        assertEquals(listOf("TRIGGER", "REJECTED"), actions(used))
        assertEquals(0, used.state.orders.size + used.state.positions.size)
    }

    @Test fun stopOutClosesTheWorstPositionUntilMarginRecovers() {
        // Two buys at 1.1000 with margins of 400 and 8000. At a 1.0400 bid their losses of 600 and
        // 6000 leave equity of 3400 against 8400 of margin.
        val i = intent(stop = "1.0000", tp = "1.2000")
        val s = state.copy(
            positions = listOf(pos(i, "1.1000", "400", id = "small"),
                pos(i.copy(lots = "1".decimal()), "1.1000", "8000", id = "big")),
            orders = listOf(PendingOrder("o", i, OrderType.BUY_LIMIT, "1.0".decimal(), 0)),
        )
        val t = tick("1.0400", "1.0401")
        val next = broker.onTick(s, t, q(t), now)
        // Only the bigger loser closes, at 1.03998, losing 6002 and leaving a balance of 3998. The
        // small position stays, and the pending order is removed.
        assertEquals(listOf("small"), next.state.positions.map { it.id })
        assertEquals(listOf("Margin stop-out"), next.state.trades.map { it.reason })
        assertEquals(0, next.state.orders.size)
        eq("3998", next.state.balance)
    }
}
