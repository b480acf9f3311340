/*
 * Gates live opportunity rows on quote freshness and stability. readyForComparison checks that
 * every symbol has a current quote, that all quotes lie within 5,000 ms of each other, and that
 * each symbol's last three observations from the past 20,000 ms end at that quote, span at least
 * 8,000 ms and share provider and source. checked calls it once for the whole list. It then adds
 * per-row block reasons for invalid, jumpy or spread-shifting observations, and sets
 * technicalPassed only when no reason, carried in or added, remains.
 */
package com.ixtevo.fx.intelligence

import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Tick
import kotlin.math.abs

object LiveScanQuality {
    fun readyForComparison(
        symbols: List<ForexSymbol>,
        quotes: Map<String, Tick>,
        observations: Map<String, List<Tick>>,
        now: Long
    ): Boolean {
        if (symbols.isEmpty()) return false
        val latest = symbols.mapNotNull { quotes[it.code] }
        // A missing quote for any symbol makes the sizes differ, so the whole set fails.
        if (latest.size != symbols.size) return false
        if (latest.any { it.invalidReason(now, maxAgeMs = 10_000L) != null }) return false
        // Quotes stamped 1,000 and 7,000 are 6,000 ms apart, so they count as unsynchronized.
        if (latest.maxOf { it.timestamp } - latest.minOf { it.timestamp } > 5_000L) return false
        return symbols.all { symbol ->
            val recent = observations[symbol.code].orEmpty()
                .filter { now - it.timestamp in 0..20_000L }
                .takeLast(3)
            recent.size == 3 &&
                recent.last() == quotes[symbol.code] &&
                recent.all { it.symbol == symbol && it.invalidReason(now, maxAgeMs = 20_000L) == null } &&
                recent.last().timestamp - recent.first().timestamp >= 8_000L &&
                recent.zipWithNext().all { (left, right) ->
                    right.timestamp - left.timestamp in 1..10_000L &&
                        left.provider == right.provider &&
                        left.source == right.source
                }
        }
    }

    fun checked(
        opportunities: List<Opportunity>,
        quotes: Map<String, Tick>,
        observations: Map<String, List<Tick>>,
        now: Long,
        connected: Boolean
    ): List<Opportunity> {
        // When not connected, rows come back unchanged and no checks run.
        if (!connected) return opportunities
        val synchronizedReady = readyForComparison(
            opportunities.map { it.symbol },
            quotes,
            observations,
            now
        )
        return opportunities.map { row ->
            val setup = row.setup ?: return@map row
            val blocks = setup.reasons.toMutableList()
            if (!synchronizedReady) {
                blocks += "Wait for three recent observations per pair and synchronized fresh quotes"
            }
            val recent = observations[row.symbol.code].orEmpty()
                .filter { now - it.timestamp in 0..20_000L }
                .takeLast(3)
            if (recent.any { it.symbol != row.symbol || it.invalidReason(now, maxAgeMs = 20_000L) != null }) {
                blocks += "Invalid live observation sequence"
            }
            if (recent.size == 3) {
                val mids = recent.map { (it.bid.toDouble() + it.ask.toDouble()) / 2 }
                // With an ATR of 0.0020, a mid-price move between consecutive observations may be
                // at most 0.0005.
                if (mids.zipWithNext().any { (left, right) -> abs(right - left) > setup.atr * 0.25 }) {
                    blocks += "Rapid live price move exceeds 0.25 ATR; wait for stability"
                }
                // Spreads are converted to pips: with a pip of 0.0001, spreads of 0.00010 and
                // 0.00019 differ by 0.9 pip and block the row.
                val spreads = recent.map { it.spread.toDouble() / row.symbol.pip.toDouble() }
                if (spreads.maxOrNull()!! - spreads.minOrNull()!! > 0.75) {
                    blocks += "Spread changed by more than 0.75 pip; wait for stability"
                }
            }
            // Duplicate reasons collapse, and any reason already in setup.reasons keeps
            // technicalPassed false.
            row.copy(setup = setup.copy(technicalPassed = blocks.isEmpty(), reasons = blocks.distinct()))
        }
    }
}
