/*
 * Bid/ask quote whose invalidReason checks it against the current time and an optional previous
 * tick, returning the message of the first rule that fails, so a stale out-of-order quote reports
 * only staleness.
 */
package com.ixtevo.fx.common

import java.math.BigDecimal

/** Quote snapshot. */
data class Tick(
    val symbol: ForexSymbol,
    val bid: BigDecimal,
    val ask: BigDecimal,
    val timestamp: Long,
    val provider: String,
    val source: DataSource,
) {
    val spread: BigDecimal get() = ask - bid

    /** Null means valid. */
    fun invalidReason(
        now: Long,
        previous: Tick? = null,
        maxAgeMs: Long = 15_000,
    ): String? = when {
        timestamp < 0 || now < 0 -> "Invalid quote timestamp"
        bid <= ZERO || ask < bid -> "Invalid bid/ask"
        timestamp > now -> "Future quote"
        now - timestamp > maxAgeMs -> "Stale quote"
        previous != null && timestamp <= previous.timestamp -> "Out-of-order quote"
        previous != null && (source != previous.source || provider != previous.provider) ->
            "Feed identity changed"
        // A move above 5% of the previous bid, e.g. 1.0000 to 1.0600, fails.
        previous != null && (bid - previous.bid).abs() > previous.bid * "0.05".decimal() ->
            "Abnormal price jump"
        else -> null
    }
}
