/*
 * Drives the intelligence layer with synthetic data: hourly bars built as straight price lines
 * that finish at END, ticks timed around NOW, and parameter sets filled with zeros so each test
 * changes only what it checks. Features from FeatureExtractor and OpportunityFeatures feed
 * OfflineModel and OpportunityModel. The resulting Opportunity rows are labelled and ranked by
 * OpportunityGate, rechecked against live ticks by LiveScanQuality and written up by
 * ScannerReporter.
 */
package com.ixtevo.fx.intelligence

import com.google.gson.Gson
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.decimal
import kotlin.math.exp
import kotlin.math.ln
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

private const val H = 3_600_000L
private const val END = (24_000 + 6) * H
private val EUR = ForexSymbol("EUR", "USD")
private val GBP = ForexSymbol("GBP", "USD")

/**
 * Each bar opens at the previous close (the first at its own close) and spans only its open and
 * close, so on a straight line every range equals the step; the last bar closes at END.
 */
private fun bars(closes: List<Double>, symbol: ForexSymbol = EUR, tf: Timeframe = Timeframe.H1) = closes.mapIndexed { i, c ->
    val o = if (i == 0) c else closes[i - 1]; val t = END - (closes.size - i) * H
    Candle(symbol, tf, o, maxOf(o, c), minOf(o, c), c, 1, t, t + H)
}
/**
 * Builds n closes, the first one step d above the from value.
 */
private fun line(n: Int, d: Double, from: Double = 1.2) = List(n) { from + (it + 1) * d }
private fun tick(bid: String, ask: String, at: Long, symbol: ForexSymbol = EUR, provider: String = "p") =
    Tick(symbol, bid.decimal(), ask.decimal(), at, provider, DataSource.REAL)
/**
 * From the predict cases below, the 29 weights are 14 linear terms, 14 squared terms at 14..27 and
 * a bias at 28; means are zero and every scale equals scale.
 */
private fun params(weights: List<Double> = List(29) { 0.0 }, scale: Double = 10.0, temperature: Double = 1.0, threshold: Double = .6,
           bins: List<CalibrationBin> = listOf(CalibrationBin(0.0, .5, 9, .4), CalibrationBin(.5, 1.0, 9, .6))) =
    OpportunityParameters("opportunity-h1", "o1", OpportunityFeatures.names, List(14) { 0.0 }, List(14) { scale }, weights,
        temperature, threshold, false, .41, .52, 30, .12, -.01, .2, "2024-01-01", "2024-06-30", bins)
private fun near(expected: List<Double>, actual: List<Double>) = assertEquals(expected.map { Math.round(it * 1e9) }, actual.map { Math.round(it * 1e9) })

class IntelligenceTest {
    // There are eight features and three classes, with a ninth weight row acting as bias; means of
    // 0 and scales of 1 leave inputs as they are.
    private fun direction(weights: List<List<Double>> = List(9) { listOf(0.0, 0.0, 0.0) }, temperature: Double = 1.0, id: String = "direction-h1") =
        ModelParameters(id, "t1", "H1", FeatureExtractor.names, listOf("DOWN", "FLAT", "UP"), List(8) { 0.0 }, List(8) { 1.0 }, weights, temperature, "", 0.0, 0.0, 0)

    @Test fun featureExtractorScalesRecentMovesByAtr() {
        val c = bars(line(60, .001))
        near(listOf(1.0, 4.0, 12.0, 7.0, 9.5, 1.0, 1.0, 1.0), FeatureExtractor.extract(c)!!)
        // Fifty-nine bars are too few, a last bar one millisecond off the hourly grid is rejected,
        // and flat closes with zero range give no features.
        assertNull(FeatureExtractor.extract(c.drop(1)))
        assertNull(FeatureExtractor.extract(c.dropLast(1) + c.last().copy(openTime = c.last().openTime - 1)))
        assertNull(FeatureExtractor.extract(bars(List(60) { 1.2 })))
    }

    @Test fun offlineModelStandardizesClampsAndPicksTheTopClass() {
        // The model rejects a wrong id, a temperature of 0.05, and only eight weight rows.
        assertThrows(IllegalArgumentException::class.java) { OfflineModel(direction(id = "other")) }
        assertThrows(IllegalArgumentException::class.java) { OfflineModel(direction(temperature = .05)) }
        assertThrows(IllegalArgumentException::class.java) { OfflineModel(direction(weights = List(8) { listOf(0.0, 0.0, 0.0) })) }
        val flat = OfflineModel(direction())
        near(List(3) { 1 / 3.0 }, flat.predict(List(8) { 5.0 }))
        // With equal probabilities, infer reports the first label.
        assertEquals("DOWN", flat.infer(bars(line(60, .001)))!!.label)
        assertNull(flat.infer(bars(line(60, .001), tf = Timeframe.M5)))
        assertThrows(IllegalArgumentException::class.java) { flat.predict(List(7) { 0.0 } + Double.NaN) }
        val zero = listOf(0.0, 0.0, 0.0)
        val model = OfflineModel(direction(listOf(listOf(1.0, 0.0, 0.0)) + List(7) { zero } + listOf(listOf(0.0, 0.0, 4.0)), temperature = 2.0))
        val sum = exp(5.0) + 1 + exp(2.0)
        // Input 1000 is clamped to 10, so with temperature 2 the logits are 5 for DOWN, 0 for FLAT
        // and 4/2 = 2 for UP.
        near(listOf(exp(5.0) / sum, 1 / sum, exp(2.0) / sum), model.predict(listOf(1000.0) + List(7) { 0.0 }))
        // On this history the first feature is 1, which gives DOWN only 0.5 against UP's 2.
        assertEquals("UP", model.infer(bars(line(60, .001)))!!.label)
    }

    @Test fun opportunityFeaturesFollowTheTrendDirection() {
        val up = OpportunityFeatures.extract(bars(line(120, .001)), END)!!
        near(listOf(1.0, 4.0, 12.0, 7.0, 9.5, 1.0, 1.0, 1.0, 36.0, 10.0, 1.0, 1.0, 0.0, 1.0), up.values)
        assertEquals(Side.BUY, up.side)
        assertEquals(listOf("Price is extended more than 2 ATR from its 20-hour mean"), up.reasons)
        assertFalse(up.technicalPassed)
        val down = OpportunityFeatures.extract(bars(line(120, -.001)), END)!!
        assertEquals(Side.SELL, down.side)
        // Falling prices mirror rising ones: the first twelve values match and value 13 flips from
        // 1 to -1.
        near(up.values.take(12) + -1.0, down.values.take(12) + down.values[13])
        val thin = OpportunityFeatures.extract(bars(line(120, .0001)), END)!!.reasons
        assertTrue("Volatility outside the research bounds" in thin && "Assumed spread consumes over 15% of ATR" in thin)
        val vee = line(100, -.001) + line(20, .001, 1.1)
        assertTrue("Short and longer-horizon trends disagree" in OpportunityFeatures.extract(bars(vee), END)!!.reasons)
        // A JPY pair with a 0.01 pip and steps of 0.1 gives the same first twelve values as
        // EUR/USD.
        val yen = OpportunityFeatures.extract(bars(line(120, .1, 150.0), ForexSymbol("USD", "JPY", pip = decimal("0.01"))), END)!!
        near(up.values.take(12), yen.values.take(12))
    }

    @Test fun opportunityFeaturesRejectUnfitHistory() {
        val c = bars(line(121, .001))
        // A gap near the start of 121 bars is tolerated. Each case below is rejected: only 119
        // bars, a gap near the end, or a last bar of another timeframe, symbol or open time.
        assertTrue(OpportunityFeatures.extract(c.filterIndexed { i, _ -> i != 5 }, END) != null)
        listOf(
            c.drop(2), c.filterIndexed { i, _ -> i != 115 }, c.dropLast(1) + c.last().copy(timeframe = Timeframe.M5),
            c.dropLast(1) + c.last().copy(symbol = GBP), c.dropLast(1) + c.last().copy(openTime = c.last().openTime + 1),
        ).forEach { assertNull(OpportunityFeatures.extract(it, END)) }
        // A last bar closing at END is refused when the evaluation time is END - 1.
        assertNull(OpportunityFeatures.extract(c, END - 1))
    }

    @Test fun opportunityModelPredictsFromLinearSquaredAndBiasTerms() {
        val w = MutableList(29) { 0.0 }.apply { this[0] = 1.0; this[14] = 2.0; this[28] = -1.0 }
        // The logit is 1·(-3) + 2·(-3)² - 1 = 14, and dividing by temperature 2 gives 7.
        assertEquals(1 / (1 + exp(-7.0)), OpportunityModel(params(w, 1.0, 2.0)).predict(listOf(-3.0) + List(13) { 0.0 }), 1e-12)
        // The standardized input of 100 is clamped to 6.
        assertEquals(1 / (1 + exp(-6.0)), OpportunityModel(params(w.take(14) + List(15) { 0.0 }, 1.0)).predict(listOf(100.0) + List(13) { 0.0 }), 1e-12)
        val bias = MutableList(29) { 0.0 }.apply { this[28] = -100.0 }
        // The logit of -100 is clamped to -35.
        assertEquals(1 / (1 + exp(35.0)), OpportunityModel(params(bias)).predict(List(14) { 0.0 }), 1e-20)
        // A threshold of 1.5, only 28 weights, and a bin with equal bounds are all refused.
        assertThrows(IllegalArgumentException::class.java) { OpportunityModel.fromJson(Gson().toJson(params(threshold = 1.5))) }
        assertThrows(IllegalArgumentException::class.java) { OpportunityModel(params(List(28) { 0.0 })) }
        assertThrows(IllegalArgumentException::class.java) { OpportunityModel(params(bins = listOf(CalibrationBin(.5, .5, 1, null)))) }
    }

    @Test fun opportunityModelWithholdsOrGradesEstimates() {
        val history = bars(line(120, .001))
        assertNull(OpportunityModel(params()).analyze(EUR, history.drop(1), END).setup)
        // Features of EUR history analyzed under GBP are rejected.
        assertEquals("Mixed market history rejected", OpportunityModel(params()).analyze(GBP, history, END).explanation)
        val even = OpportunityModel(params()).analyze(EUR, history, END)
        assertEquals(.5, even.estimate!!, 0.0)
        // An estimate of exactly 0.5 lands in the bin whose lower bound is 0.5, and it stays below
        // the 0.6 threshold.
        assertEquals(.5, even.calibration!!.lower, 0.0)
        assertFalse(even.selectedByModel)
        // A bias of ln 3 gives sigmoid 3/4 = 0.75, which is above the 0.6 threshold.
        val bias = MutableList(29) { 0.0 }.apply { this[28] = ln(3.0) }
        assertTrue(OpportunityModel(params(bias)).analyze(EUR, history, END).selectedByModel)
        // With scale 1 the standardized features keep values such as 36 instead of 3.6, so the row
        // falls outside the training range.
        val outside = OpportunityModel(params(bias, scale = 1.0)).analyze(EUR, history, END)
        assertEquals(listOf(null, null, false, false), listOf(outside.estimate, outside.calibration, outside.inDistribution, outside.selectedByModel))
        assertEquals("Outside the training range; estimate withheld", outside.explanation)
    }

    private val NOW = END + 60_000
    // technicalPassed is true only when no reasons are given; the analyzed close is 1.1.
    private fun setup(side: Side = Side.BUY, atr: Double = .001, closeTime: Long = END, reasons: List<String> = emptyList()) =
        SetupFeatures(List(14) { 1.0 }, side, atr, reasons.isEmpty(), reasons, closeTime, 1.1)
    private fun opp(symbol: ForexSymbol = EUR, setup: SetupFeatures? = setup(), estimate: Double? = .7, inDistribution: Boolean = true, selected: Boolean = true) =
        Opportunity(symbol, setup, estimate, null, inDistribution, "Need more", selected)

    @Test fun gateLabelsAndReasons() {
        val quote = tick("1.10000", "1.10010", NOW - 1_000)
        fun check(o: Opportunity = opp(), q: Tick? = quote, connected: Boolean = true) = OpportunityGate.assess(o, q, NOW, connected)
        assertEquals(OpportunityAvailability(true, "PAPER CANDIDATE", emptyList()), check())
        assertEquals(OpportunityAvailability(false, "INSUFFICIENT HISTORY", listOf("Need more")), check(opp(setup = null)))
        // When disconnected, the row is offline research even with a stale close time.
        assertEquals("OFFLINE RESEARCH", check(opp(setup = setup(closeTime = 0)), connected = false).label)
        // Context is stale once the close is more than two hours before now, or when the close
        // lies in the future.
        assertEquals("STALE CONTEXT", check(opp(setup = setup(closeTime = NOW - 2 * H - 1)), null).label)
        assertEquals("STALE CONTEXT", check(opp(setup = setup(closeTime = NOW + 1))).label)
        assertEquals("WAITING FOR QUOTE", check(q = quote.copy(symbol = GBP)).label)
        // A quote for another pair, or one that is 16 seconds old, is not used.
        assertEquals("WAITING FOR QUOTE", check(q = quote.copy(timestamp = NOW - 16_000)).label)
        // A spread of 0.0002 is 20% of the 0.001 ATR.
        assertEquals(listOf("Current spread consumes over 15% of ATR"), check(q = tick("1.10000", "1.10020", NOW)).reasons)
        // With an ATR of 0.01, a spread of 0.00035 is only 3.5% of ATR but is 3.5 pips.
        assertEquals(listOf("Current spread exceeds 3 pips"), check(opp(setup = setup(atr = .01)), tick("1.10000", "1.10035", NOW)).reasons)
        // A bid of 1.10055 is 0.00055 above the 1.1 close, which is more than half the 0.001 ATR.
        val moved = check(q = tick("1.10055", "1.10065", NOW))
        assertEquals("WATCH" to listOf("Price has moved over 0.5 ATR from the analyzed close; wait for a new bar"), moved.label to moved.reasons)
        assertEquals(listOf("Model rank is below the validation-selected threshold"), check(opp(selected = false)).reasons)
        assertEquals(listOf("Model estimate unavailable outside training range"), check(opp(inDistribution = false, selected = false)).reasons)
    }

    @Test fun gateRanksEligibleThenPassedThenEstimateThenCode() {
        val aud = ForexSymbol("AUD", "USD"); val nzd = ForexSymbol("NZD", "USD"); val chf = ForexSymbol("USD", "CHF")
        val rows = listOf(
            opp(nzd, setup(reasons = listOf("x")), .95), opp(GBP, estimate = .9), opp(chf, estimate = null),
            opp(aud, estimate = .9), opp(EUR, estimate = .6),
        )
        // Only EUR/USD has a quote, so only it is eligible. AUD and GBP tie at 0.9 and are sorted
        // by code. USD/CHF has no estimate. NZD/USD has the top estimate but failed its technical
        // check.
        val ranked = OpportunityGate.ranked(rows, mapOf("EUR/USD" to tick("1.10000", "1.10010", NOW)), NOW, true)
        assertEquals(listOf("EUR/USD", "AUD/USD", "GBP/USD", "USD/CHF", "NZD/USD"), ranked.map { it.symbol.code })
    }

    // Builds one tick per bid at the given offsets from NOW, each with a 0.0001 spread.
    private fun walk(symbol: ForexSymbol = EUR, vararg bids: String, at: List<Long> = listOf(-10_000, -5_000, 0), provider: String = "p") =
        bids.zip(at).map { (bid, t) -> tick(bid, (bid.decimal() + "0.0001".decimal()).toPlainString(), NOW + t, symbol, provider) }

    @Test fun liveScanNeedsThreeSynchronizedObservations() {
        val eur = walk(EUR, "1.1", "1.1", "1.1"); val gbp = walk(GBP, "1.3", "1.3", "1.3")
        fun ready(e: List<Tick> = eur, g: List<Tick> = gbp, symbols: List<ForexSymbol> = listOf(EUR, GBP), quotes: Map<String, Tick> = mapOf("EUR/USD" to e.last(), "GBP/USD" to g.last())) =
            LiveScanQuality.readyForComparison(symbols, quotes, mapOf("EUR/USD" to e, "GBP/USD" to g), NOW)
        assertTrue(ready())
        assertFalse(ready(symbols = emptyList()))
        assertFalse(ready(quotes = mapOf("EUR/USD" to eur.last())))
        // Each case below fails: no symbols, a missing quote, GBP ticks ending 6 s ago, both
        // series old, two EUR ticks, ticks 3.5 s apart, a first gap of 1 s, mixed providers, or a
        // quote that differs from the last tick.
        assertFalse(ready(g = walk(GBP, "1.3", "1.3", "1.3", at = listOf(-16_000, -11_000, -6_000))))
        assertFalse(ready(walk(EUR, "1.1", "1.1", "1.1", at = listOf(-19_000, -15_000, -11_000)), walk(GBP, "1.3", "1.3", "1.3", at = listOf(-17_000, -12_000, -7_000))))
        assertFalse(ready(eur.drop(1)))
        assertFalse(ready(walk(EUR, "1.1", "1.1", "1.1", at = listOf(-7_000, -3_500, 0))))
        assertFalse(ready(walk(EUR, "1.1", "1.1", "1.1", at = listOf(-19_000, -18_000, 0))))
        assertFalse(ready(eur.take(1) + walk(EUR, "1.1", "1.1", provider = "q", at = listOf(-5_000, 0))))
        assertFalse(ready(eur, quotes = mapOf("EUR/USD" to eur.last().copy(bid = "1.09".decimal()), "GBP/USD" to gbp.last())))
    }

    @Test fun liveScanBlocksUnstableRows() {
        val row = opp(setup = setup(atr = .004, reasons = listOf("x", "x")).copy(technicalPassed = true))
        val stable = walk(EUR, "1.1000", "1.1005", "1.1010")
        fun check(obs: List<Tick>, rows: List<Opportunity> = listOf(row), connected: Boolean = true) =
            LiveScanQuality.checked(rows, mapOf("EUR/USD" to obs.last()), mapOf("EUR/USD" to obs), NOW, connected)
        val rows = listOf(row.copy(setup = row.setup!!.copy(reasons = emptyList())), opp(setup = null))
        // When disconnected, the input list itself is returned.
        assertSame(rows, check(walk(EUR, "1.1", "1.1", "1.1"), rows, connected = false))
        val passed = check(stable, rows)
        // Steps of 0.0005 stay under 0.25 of the 0.004 ATR, so the row passes; a row without a
        // setup comes back as the same instance.
        assertTrue(passed[0].setup!!.technicalPassed); assertSame(rows[1], passed[1])
        // Duplicate reasons are collapsed into one.
        assertEquals(listOf("x"), check(stable)[0].setup!!.reasons)
        val wait = "Wait for three recent observations per pair and synchronized fresh quotes"
        assertEquals(listOf(wait), check(stable.drop(1), rows)[0].setup!!.reasons)
        assertEquals(listOf(wait, "Invalid live observation sequence"), check(listOf(stable[0], stable[1].copy(symbol = GBP), stable[2]), rows)[0].setup!!.reasons)
        // A jump of 0.0011 exceeds 0.25 · 0.004 = 0.001.
        assertEquals(listOf("Rapid live price move exceeds 0.25 ATR; wait for stability"), check(walk(EUR, "1.1000", "1.1011", "1.1011"), rows)[0].setup!!.reasons)
        // The spread grows from 0.0001 to 0.0002 on the last tick.
        val widened = stable.dropLast(1) + stable.last().copy(ask = "1.1012".decimal())
        assertEquals(listOf("Spread changed by more than 0.75 pip; wait for stability"), check(widened, rows)[0].setup!!.reasons)
    }

    @Test fun reporterNamesTheStrongestSetupAndItsLevels() {
        val rows = listOf(opp(EUR, estimate = .7), opp(GBP, setup(Side.SELL), .8))
        val quotes = mapOf("EUR/USD" to tick("1.10000", "1.10010", NOW - 1_999), "GBP/USD" to tick("1.10000", "1.10010", NOW, GBP))
        assertThrows(IllegalArgumentException::class.java) { ScannerReporter.generate(rows, quotes, -1, true, params(), 3, "abc") }
        // Stops sit 1.5 ATR against and targets 3 ATR in favour of the entry reference, which is
        // the bid 1.1 for the GBP sell and the ask 1.1001 for the EUR buy.
        val live = ScannerReporter.generate(rows, quotes, NOW, true, params(), 3, "abc")
        assertEquals(listOf("GBP/USD", 2, "LIVE FEED SNAPSHOT"), listOf(live.bestPair, live.candidates, live.mode))
        listOf(
            "Strongest qualifying paper setup: GBP/USD · SELL", "## 1. GBP/USD — PAPER CANDIDATE", "Research stop: 1.10150 · target: 1.09700",
            "Indicative entry reference: 1.10010", "Research stop: 1.09860 · target: 1.10310", "Research rank: 70/100", "70.0% (experimental)",
            "age 1 seconds", "spread 1.00 pips", "History refreshed this scan: 3 / 2 series",
        ).forEach { assertTrue(it, it in live.body) }
        // With no quotes and no estimate, nothing qualifies and every price level is withheld.
        val offline = ScannerReporter.generate(listOf(opp(estimate = null, inDistribution = false, selected = false)), emptyMap(), NOW, false, params(), 0, "abc")
        assertEquals(listOf(null, 0, "OFFLINE RESEARCH"), listOf(offline.bestPair, offline.candidates, offline.mode))
        listOf("WAIT — no pair meets every live-entry filter.", "Research rank: withheld", "Quote: unavailable", "Entry / stop / target withheld")
            .forEach { assertTrue(it, it in offline.body) }
    }
}
