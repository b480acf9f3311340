/*
 * Decides whether a scored opportunity may become a paper entry now, and orders a list of them.
 * assess collects every blocking reason from the setup, the model flags, setup age and a matching
 * fresh quote. Eligibility is simply an empty reason list. The label is chosen separately, and the
 * first matching condition wins.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.Tick
import kotlin.math.abs

object OpportunityGate {
    /**
     * Two hours in milliseconds; a setup older than this, or dated after now, is stale.
     */
    private const val StaleAfter = 7_200_000L

    fun assess(
        opportunity: Opportunity,
        tick: Tick?,
        now: Long,
        connected: Boolean
    ): OpportunityAvailability {
        val reasons = mutableListOf<String>()
        val setup = opportunity.setup ?: return OpportunityAvailability(
            false,
            "INSUFFICIENT HISTORY",
            listOf(opportunity.explanation)
        )
        reasons += setup.reasons
        if (!opportunity.inDistribution) reasons += "Model estimate unavailable outside training range"
        if (opportunity.inDistribution && !opportunity.selectedByModel) reasons += "Model rank is below the validation-selected threshold"
        val setupAge = now - setup.closeTime
        if (setupAge !in 0..StaleAfter) reasons += "Historical context is stale"
        // A tick for another symbol, or one rejected by its own invalidReason at now, counts as no
        // quote.
        val freshTick = tick?.takeIf { it.symbol == opportunity.symbol && it.invalidReason(now) == null }
        if (!connected || freshTick == null) reasons += "Fresh live bid/ask is required for a paper entry"
        freshTick?.let { live ->
            val spread = live.spread.toDouble()
            val mid = (live.bid.toDouble() + live.ask.toDouble()) / 2
            if (spread / opportunity.symbol.pip.toDouble() > 3.0) reasons += "Current spread exceeds 3 pips"
            if (spread / setup.atr > 0.15) reasons += "Current spread consumes over 15% of ATR"
            // Example: with an ATR of 0.0020, a mid 0.0011 from the close is 0.55 ATR and blocks
            // entry.
            if (abs(mid - setup.close) / setup.atr > 0.5) reasons += "Price has moved over 0.5 ATR from the analyzed close; wait for a new bar"
        }
        val label = when {
            !connected -> "OFFLINE RESEARCH"
            setupAge !in 0..StaleAfter -> "STALE CONTEXT"
            freshTick == null -> "WAITING FOR QUOTE"
            reasons.isNotEmpty() -> "WATCH"
            else -> "PAPER CANDIDATE"
        }
        return OpportunityAvailability(reasons.isEmpty(), label, reasons)
    }

    fun ranked(
        opportunities: List<Opportunity>,
        quotes: Map<String, Tick>,
        now: Long,
        connected: Boolean
    ): List<Opportunity> = opportunities.sortedWith(
        compareByDescending<Opportunity> { assess(it, quotes[it.symbol.code], now, connected).eligible }
            .thenByDescending { it.setup?.technicalPassed == true && it.inDistribution }
            .thenByDescending<Opportunity> { it.estimate ?: -1.0 }
            .thenBy { it.symbol.code }
    )
}
