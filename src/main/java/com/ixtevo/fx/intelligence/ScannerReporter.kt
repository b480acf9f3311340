/*
 * Builds a plain-text, Markdown-style scanner report from scored opportunities, current quotes and
 * the active model's parameters. OpportunityGate supplies both the ranking and the per-opportunity
 * eligibility assessment. The eligible subset decides the headline pair and the qualifying count.
 * Each ranked pair then gets its own section with quote details, setup context and, only when
 * entry is allowed on a live quote, indicative entry, stop and target levels. The report ends with
 * the model's historical evidence and stated limits, and the text is returned together with
 * summary fields in a ScannerReport.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import java.time.Instant
import java.util.Locale

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale is, so number(1.23456,
 * 2) always yields "1.23".
 */
object ScannerReporter {private fun number(v: Double, places: Int = 5) = "%.${places}f".format(Locale.US, v)
    fun generate(opportunities: List<Opportunity>, quotes: Map<String, Tick>, now: Long, connected: Boolean, parameters: OpportunityParameters, historyRefreshed: Int, modelSha256: String): ScannerReport {
        // A negative timestamp fails here with IllegalArgumentException before any formatting
        // starts.
        require(now >= 0)
        val ranked = OpportunityGate.ranked(opportunities, quotes, now, connected)
        // Filtering keeps the order that ranked returns, so the first element below is the
        // top-ranked pair that passes every gate. The same assess call is repeated for each pair
        // inside the loop.
        val executable = ranked.filter { OpportunityGate.assess(it, quotes[it.symbol.code], now, connected).eligible }
        val best = executable.firstOrNull()
        val mode = if (connected) "LIVE FEED SNAPSHOT" else "OFFLINE RESEARCH"
        val sb = StringBuilder()
        sb.appendLine("# IXTEVO FX — Scanner report")
        sb.appendLine("Generated: ${Instant.ofEpochMilli(now)} (UTC)")
        sb.appendLine("Mode: $mode")
        sb.appendLine("Model: ${parameters.id} v${parameters.version} · on-device inference")
        sb.appendLine("Model SHA-256: $modelSha256")
        // The denominator counts every supplied opportunity, not only the ranked or eligible ones.
        sb.appendLine("History refreshed this scan: $historyRefreshed / ${opportunities.size} series")
        sb.appendLine("Universe: ${opportunities.joinToString { it.symbol.code }} · H1")
        sb.appendLine()
        sb.appendLine("## Current result")
        // This expects every eligible opportunity to carry a setup, because the !! throws if setup
        // is null.
        sb.appendLine(if (best == null) "WAIT — no pair meets every live-entry filter." else "Strongest qualifying paper setup: ${best.symbol.code} · ${best.setup!!.side}")
        sb.appendLine("${executable.size} qualifying setup(s). Rank compares model estimates after eligibility checks; it is not a live win probability.")
        sb.appendLine("This is a dated snapshot. Quotes older than 15 seconds and changed prices require a new report and a fresh order review.")
        ranked.forEachIndexed { index, opp ->
            val quote = quotes[opp.symbol.code]
            val assessment = OpportunityGate.assess(opp, quote, now, connected)
            val setup = opp.setup
            // A quote counts as live only when the feed is connected, the quote exists, it belongs
            // to this pair's symbol and invalidReason reports no problem at this time.
            val liveQuote = connected && quote != null && quote.symbol == opp.symbol && quote.invalidReason(now) == null
            sb.appendLine()
            sb.appendLine("## ${index + 1}. ${opp.symbol.code} — ${assessment.label}")
            // The rank score is printed only when the model produced an estimate, otherwise the
            // text says "withheld".
            sb.appendLine("Bias: ${setup?.side ?: "WAIT"} · Research rank: ${opp.estimate?.let { "${opp.rankScore}/100" } ?: "withheld"}")
            sb.appendLine("Model profitable-exit estimate: ${opp.estimate?.let { "${number(it * 100, 1)}% (experimental)" } ?: "unavailable"}")
            if (quote != null) {
                sb.appendLine("Quote source: ${quote.provider} · ${quote.source}")
                // Integer division truncates the age, so 15,999 ms shows as 15 seconds.
                sb.appendLine("Quote time: ${Instant.ofEpochMilli(quote.timestamp)} · age ${(now - quote.timestamp) / 1000} seconds")
                // Spread is converted to pips by dividing by the pip size. For example, 0.00012 /
                // 0.0001 gives "1.20 pips".
                sb.appendLine("Bid / ask: ${quote.bid.toPlainString()} / ${quote.ask.toPlainString()} · spread ${number(quote.spread.toDouble() / opp.symbol.pip.toDouble(), 2)} pips")
            } else sb.appendLine("Quote: unavailable; no live entry price supplied")
            if (setup != null) {
                sb.appendLine("Last completed H1: ${Instant.ofEpochMilli(setup.closeTime)} · reference close ${number(setup.close)}")
                sb.appendLine("ATR14: ${number(setup.atr / opp.symbol.pip.toDouble(), 2)} pips · direction follows SMA12/26")
                // Only the sign of index 8 is read to choose the agreement wording. Indexes 4 and
                // 5 are printed as ATR multiples.
                sb.appendLine("Context: ${if (setup.values[8] > 0) "SMA24/96 agrees" else "SMA24/96 disagrees"}; mean extension ${number(setup.values[4], 2)} ATR; candle range ${number(setup.values[5], 2)} ATR")
                // Levels need both a passed assessment and a live quote, so an eligible pair on a
                // stale or mismatched quote still has its levels withheld.
                if (assessment.eligible && liveQuote) {
                    // BUY uses the ask and SELL uses the bid, which are the prices a market order
                    // would fill at. The !! cannot fail here because liveQuote already required a
                    // non-null quote.
                    val entry = if (setup.side == Side.BUY) quote!!.ask.toDouble() else quote!!.bid.toDouble()
                    val direction = if (setup.side == Side.BUY) 1.0 else -1.0
                    sb.appendLine("Indicative entry reference: ${number(entry)}")
                    // For a BUY at 1.10000 with an ATR of 0.00200, the stop is 1.09700 and the
                    // target is 1.10600. That is a 0.006 reward against a 0.003 risk, hence 2:1.
                    // For a SELL, direction flips both offsets.
                    sb.appendLine("Research stop: ${number(entry - direction * 1.5 * setup.atr)} · target: ${number(entry + direction * 3.0 * setup.atr)} · gross reward/risk 2:1")
                    sb.appendLine("Execution slippage is not included in these indicative levels. Research horizon is 12 hours; manual paper orders do not auto-close at that horizon.")
                } else sb.appendLine("Entry / stop / target withheld: live-entry conditions are not satisfied.")
            }
            // When the assessment returns no reasons, a fixed all-checks-passed sentence stands in
            // so the line is never blank.
            val reasons = assessment.reasons.ifEmpty { listOf("Freshness, spread, trend alignment, model threshold and entry-drift checks passed.") }
            sb.appendLine("Assessment: ${reasons.joinToString("; ")}")
        }
        sb.appendLine()
        sb.appendLine("## Evidence and limits")
        sb.appendLine("Active model historical selected win rate: ${number(parameters.selectedWinRate * 100, 1)}% across ${parameters.selectedTrades} trades; baseline ${number(parameters.baselineWinRate * 100, 1)}%.")
        sb.appendLine("Mean selected return: ${number(parameters.selectedMeanR, 3)} R. 95% weekly-bootstrap uplift interval: ${number(parameters.upliftLower * 100, 1)} to ${number(parameters.upliftUpper * 100, 1)} percentage points.")
        sb.appendLine("These historical metrics evaluate the model's original research selection, not the additional live quote-stability checks in this release.")
        sb.appendLine("Period: ${parameters.testStart} to ${parameters.testEnd}. ${if (parameters.evidencePassed) "Historical evidence gate passed." else "Reliable edge not established."}")
        sb.appendLine("70–80% accuracy is NOT established. Expanded v2 training failed promotion checks; the better-performing existing model remains active. See the Training review in the scanner.")
        sb.appendLine("Simulation: next-H1-open entry, stop 1.5 ATR, target 3 ATR, at most 12 hours. Assumed spread 1.2 pips, slippage 0.2 pips per fill, zero commissions/swaps. Adverse barrier first when both touch. Reference OHLC differs from executable bid/ask.")
        sb.appendLine("This report is not a portfolio allocation. Event risk and brokerage-specific costs are not modeled. Adaptive paper exits use a separate experimental policy, not the fixed-exit policy evaluated by this model. No order is placed by generating this report.")
        // bestPair is null when nothing qualifies, and candidates counts only eligible setups, not
        // every ranked pair.
        return ScannerReport(now, best?.symbol?.code, executable.size, mode, sb.toString())
    }
}
