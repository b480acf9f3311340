/*
 * Pins the risk layer's arithmetic and the order of its rules, using fixed EUR/USD and EUR/GBP
 * quotes at time 10000. Each test builds an OrderIntent and a RiskContext from small helpers with
 * defaults. It passes them to RiskManager.evaluate, PositionSizing.lots, CurrencyConversion.rate
 * or the RiskLimits constructor. BigDecimal results are compared with compareTo, so a scale
 * difference such as 21.4 against 21.40 does not fail. Rejections are checked as exact, ordered
 * lists of reason strings, so renaming or reordering a check breaks these tests.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.common.dividedBy
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RiskRulesTest {
    private val eu = ForexSymbol("EUR", "USD")
    private val eg = ForexSymbol("EUR", "GBP")
    private val now = 10_000L
    /**
     * Every tick is stamped with the shared clock and marked REAL by default, so a freshness check
     * only fails where a test passes another time.
     */
    private fun tick(s: ForexSymbol, bid: String, ask: String, t: Long = now) = Tick(s, bid.decimal(), ask.decimal(), t, "p", DataSource.REAL)
    private val quote = tick(eu, "1.1000", "1.1001")
    private fun buy(stop: String = "1.0980", tp: String = "1.1040", lots: String = "0.1", s: ForexSymbol = eu, side: Side = Side.BUY) =
        OrderIntent(s, side, lots.decimal(), stop.decimal(), tp.decimal())
    /**
     * Free margin defaults to the equity and the fourth argument is fixed at 10000. A conversion
     * rate exists only when a test passes one, so a cross pair has no rate unless one is given.
     */
    private fun ctx(equity: String = "10000", free: String = equity, loss: String = "0", positions: Int = 0, rate: String? = null) =
        RiskContext(equity.decimal(), free.decimal(), loss.decimal(), "10000".decimal(), positions, "USD", rate?.decimal())
    /**
     * Compares numeric value, so the expected string sets no scale. A null actual makes compareTo
     * throw instead of reporting a mismatch.
     */
    private fun eq(expected: String, actual: BigDecimal?) = assertEquals(expected, 0, expected.decimal().compareTo(actual))
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }
    private val rm = RiskManager()
    private val none = emptyList<String>()
    /**
     * Returns only the reason list, so an empty list means the order was approved.
     */
    private fun reasons(intent: OrderIntent, t: Tick = quote, c: RiskContext = ctx()) = rm.evaluate(intent, t, now, c).reasons

    @Test fun approvedOrderCarriesRiskAndMargin() {
        val d = rm.evaluate(buy(), quote, now, ctx())
        assertTrue(d.reasons.toString(), d.approved)
        // 21.4 equals 10000 units times the 0.00214 gap between an entry of 1.10012 and a stop of
        // 1.09798. That is, both the ask and the stop are moved 0.00002 against the trade. The
        // margin 366.7066… is 11001.2 divided by 30.
        eq("21.4", d.riskAmount)
        eq("366.706666666667", d.margin)
        val converted = rm.evaluate(buy(s = eg), tick(eg, "1.1000", "1.1001"), now, ctx(rate = "1.25"))
        assertTrue(converted.approved)
        // At a GBP-to-USD rate of 1.25, the same 21.4 of risk priced in GBP becomes 26.75.
        eq("26.75", converted.riskAmount)
        val sell = rm.evaluate(buy("1.1020", "1.0950", side = Side.SELL), quote, now, ctx())
        assertTrue(sell.approved)
        // For the sell, an entry of 1.09998 (bid less 0.00002) and a stop of 1.10202 are 0.00204
        // apart, giving 20.4.
        eq("20.4", sell.riskAmount)
    }

    @Test fun everyFailingCheckIsReported() {
        // One order breaks every check at once: a quote 1 ms in the future and for another symbol,
        // no rate, 0.015 lots, zero equity, five positions, 300 of loss, a four-pip spread, and a
        // buy with its stop above and target below. The result shows that every check runs and
        // reports in this fixed order.
        val all = reasons(buy("1.2", "1.0", "0.015", eg), tick(eu, "1.1000", "1.1004", now + 1), ctx("0", loss = "300", positions = 5))
        assertEquals(listOf("Future quote", "Quote symbol mismatch", "Fresh account-currency conversion unavailable",
            "Invalid lot size or lot step", "No account equity", "Maximum positions reached", "Maximum daily loss reached",
            "Spread exceeds limit", "Invalid stop loss or take profit", "Reward/risk below minimum", "Risk per trade exceeded",
            "Insufficient free margin"), all)
        // At a bid of 0.00001, subtracting the 0.00002 slippage seen above leaves a negative fill
        // price, which has its own reason.
        assertTrue("Invalid execution price after slippage" in reasons(buy("0.5", "0.000001", side = Side.SELL), tick(eu, "0.00001", "0.00002")))
    }

    @Test fun boundariesOfEachCheck() {
        // 299.99 of daily loss and four positions still pass, where 300 and five failed above.
        assertEquals(none, reasons(buy(), c = ctx(loss = "299.99", positions = 4)))
        // A three-pip spread passes where four pips failed.
        assertEquals(none, reasons(buy(), tick(eu, "1.1000", "1.1003")))
        assertEquals(listOf("Invalid lot size or lot step"), reasons(buy(lots = "0.005")))
        assertTrue("Invalid lot size or lot step" in reasons(buy(lots = "100.01")))
        // A buy stop at 1.1000, level with the bid, is refused on its own, and so is a sell stop
        // level with the 1.1001 ask.
        assertEquals(listOf("Invalid stop loss or take profit"), reasons(buy(stop = "1.1000", tp = "1.2000")))
        assertTrue("Invalid stop loss or take profit" in reasons(buy("1.1001", "1.0950", side = Side.SELL)))
        // 1.1033 still clears the minimum reward/risk, while a target 0.00001 lower does not.
        assertEquals(none, reasons(buy(tp = "1.1033")))
        assertEquals(listOf("Reward/risk below minimum"), reasons(buy(tp = "1.10329")))
        // At 0.47 lots, the 0.00214 of risk per unit comes to about 100.6, which breaches the
        // per-trade cap that 0.1 lots met.
        assertEquals(listOf("Risk per trade exceeded"), reasons(buy(lots = "0.47")))
        // 366.70 of free margin is just under the 366.7066… required, so only that check fails.
        assertEquals(listOf("Insufficient free margin"), reasons(buy(), c = ctx(free = "366.70")))
        // A zero rate counts as no conversion at all.
        assertEquals(listOf("Fresh account-currency conversion unavailable"), reasons(buy(s = eg), tick(eg, "1.1000", "1.1001"), ctx(rate = "0")))
    }

    @Test fun positionSizingRoundsDownWithinBounds() {
        fun lots(equity: String = "10000", risk: String = "1", stop: String = "1.0950", rate: String = "1", slip: String = "0", s: ForexSymbol = eu) =
            PositionSizing.lots(equity.decimal(), risk.decimal(), "1.1000".decimal(), stop.decimal(), s, rate.decimal(), slip.decimal())
        // 1% of 10000 is 100. Over a 0.005 stop distance that buys 20000 units, or 0.2 lots.
        eq("0.2", lots())
        // Slippage widens the distance to 0.0052, giving 0.1923 lots, which rounds down to 0.19
        // instead of to the nearest step.
        eq("0.19", lots(slip = "0.0002"))
        // A rate of 2 doubles the account value of each unit of distance, which halves the size.
        eq("0.1", lots(rate = "2"))
        // With a lot step of 0.1, the same 0.1923 rounds down to 0.1.
        eq("0.1", lots(slip = "0.0002", s = ForexSymbol("EUR", "USD", lotStep = "0.1".decimal())))
        // Equity of 100 gives 0.002 lots, which becomes zero instead of being raised to a minimum.
        eq("0", lots(equity = "100"))
        // Very large equity is clamped to 100 lots.
        eq("100", lots(equity = "100000000"))
        // Risking 100 percent, the largest accepted value, gives 10000 over 0.005, or 20 lots.
        eq("20", lots(risk = "100"))
        // A stop above entry is sized by its distance, so the result is again 0.2.
        eq("0.2", lots(stop = "1.1050"))
        // Risk of zero or above 100, zero equity, a stop at entry, a zero rate and negative
        // slippage each throw IllegalArgumentException.
        fails { lots(risk = "0") }
        fails { lots(risk = "100.1") }
        fails { lots(equity = "0") }
        fails { lots(stop = "1.1000") }
        fails { lots(rate = "0") }
        fails { lots(slip = "-0.0001") }
    }

    @Test fun conversionPicksTheLessFavourableSide() {
        val uj = ForexSymbol("USD", "JPY", pip = "0.01".decimal())
        val quotes = mapOf("EUR/USD" to tick(eu, "1.1000", "1.1002"), "USD/JPY" to tick(uj, "150", "150.04"),
            "GBP/USD" to tick(ForexSymbol("GBP", "USD"), "1.25", "1.26", -1), "USD/GBP" to tick(ForexSymbol("USD", "GBP"), "0.8", "0.81"))
        // Converts into USD and treats the amount as a liability unless told otherwise.
        fun rate(c: String, liability: Boolean = true) = CurrencyConversion.rate(c, "USD", quotes, now, liability)
        eq("1", CurrencyConversion.rate("USD", "USD", emptyMap(), now))
        // For a liability, EUR is valued at the EUR/USD ask; otherwise it uses the bid.
        eq("1.1002", rate("EUR"))
        eq("1.1000", rate("EUR", false))
        // JPY only has USD/JPY, so the rate is inverted: 1/150 from the bid for a liability,
        // 1/150.04 from the ask otherwise. Again the liability gets the larger value.
        eq(BigDecimal.ONE.dividedBy("150".decimal()).toPlainString(), rate("JPY"))
        eq(BigDecimal.ONE.dividedBy("150.04".decimal()).toPlainString(), rate("JPY", false))
        // The GBP/USD quote stamped -1 is passed over, so GBP comes from inverting the 0.8 bid of
        // USD/GBP, giving 1.25.
        eq(BigDecimal.ONE.dividedBy("0.8".decimal()).toPlainString(), rate("GBP"))
        // No quote links CHF to USD, so the result is null instead of an exception.
        assertNull(rate("CHF"))
    }

    @Test fun limitsRejectOutOfBoundValues() {
        // The stated edge values are accepted: 5 percent risk, leverage 100, zero slippage and
        // zero cooldown minutes.
        RiskLimits(maximumRiskPercent = "5".decimal(), leverage = "100".decimal(), slippagePips = ZERO, lossCooldownMinutes = 0)
        // Each value below sits just outside a bound, and the constructor throws, so no
        // out-of-range RiskLimits can be built.
        fails { RiskLimits(maximumRiskPercent = ZERO) }
        fails { RiskLimits(maximumRiskPercent = "5.01".decimal()) }
        fails { RiskLimits(maximumDailyLossPercent = ZERO) }
        fails { RiskLimits(minimumRewardRisk = ZERO) }
        fails { RiskLimits(maximumSpreadPips = ZERO) }
        fails { RiskLimits(maximumPositions = 0) }
        fails { RiskLimits(leverage = "0.5".decimal()) }
        fails { RiskLimits(leverage = "101".decimal()) }
        fails { RiskLimits(slippagePips = "-0.1".decimal()) }
        fails { RiskLimits(maximumWeeklyLossPercent = ZERO) }
        fails { RiskLimits(maximumDrawdownPercent = ZERO) }
        fails { RiskLimits(maximumPortfolioRiskPercent = ZERO) }
        fails { RiskLimits(maximumCurrencyPositions = 0) }
        fails { RiskLimits(lossCooldownMinutes = -1) }
        fails { RiskLimits(maximumConsecutiveLosses = 0) }
        fails { RiskLimits(stopOutMarginLevel = ZERO) }
        fails { RiskLimits(commissionPerLotSide = "-1".decimal()) }
    }
}
