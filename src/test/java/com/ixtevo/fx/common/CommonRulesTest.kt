/*
 * Pins the validation rules for ticks, candles and symbols, including which reason a tick gets
 * when several rules fail at once.
 */
package com.ixtevo.fx.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CommonRulesTest {
    private val eu = ForexSymbol("EUR", "USD")
    private fun tick(bid: String, ask: String = bid, t: Long = 1_000, provider: String = "p", source: DataSource = DataSource.REAL) =
        Tick(eu, bid.decimal(), ask.decimal(), t, provider, source)
    private fun fails(block: () -> Unit) { assertThrows(IllegalArgumentException::class.java) { block() } }

    @Test fun tickChecksAndTheirOrder() {
        val prev = tick("1.2000", "1.2001", 900)
        // A bid equal to the ask is accepted.
        assertNull(tick("1.2000", "1.2000").invalidReason(1_000, prev))
        // A negative tick time or a negative now are both timestamp errors, and this check comes
        // first.
        assertEquals("Invalid quote timestamp", tick("1.2", t = -1).invalidReason(0))
        assertEquals("Invalid quote timestamp", tick("1.2").invalidReason(-1))
        assertEquals("Invalid bid/ask", tick("0").invalidReason(1_000))
        assertEquals("Invalid bid/ask", tick("1.2001", "1.2000").invalidReason(1_000))
        assertEquals("Future quote", tick("1.2", t = 1_001).invalidReason(1_000))
        // A tick at 1 000 is still fresh at 16 000 but stale at 16 001, so the default age limit
        // is 15 000 ms inclusive; maxAgeMs overrides it.
        assertNull(tick("1.2").invalidReason(16_000))
        assertEquals("Stale quote", tick("1.2").invalidReason(16_001))
        assertEquals("Stale quote", tick("1.2").invalidReason(2_001, maxAgeMs = 1_000))
        // A tick at the previous tick's own time counts as out-of-order.
        assertEquals("Out-of-order quote", tick("1.2", t = 900).invalidReason(1_000, prev))
        // With both a bad price and a bad time, the price error is reported, so bid and ask are
        // checked before ordering.
        assertEquals("Invalid bid/ask", tick("0", t = 900).invalidReason(1_000, prev))
        // A change of provider or of source against the previous tick is refused.
        assertEquals("Feed identity changed", tick("1.2", provider = "q").invalidReason(1_000, prev))
        assertEquals("Feed identity changed", tick("1.2", source = DataSource.MOCK).invalidReason(1_000, prev))
        // From 1.2000, 1.2600 passes and 1.2601 fails going up; 1.1399 fails going down.
        assertNull(tick("1.2600").invalidReason(1_000, prev))
        assertEquals("Abnormal price jump", tick("1.2601").invalidReason(1_000, prev))
        assertEquals("Abnormal price jump", tick("1.1399").invalidReason(1_000, prev))
    }

    @Test fun candleAndSymbolChecks() {
        fun candle(o: Double = 1.1, h: Double = 1.2, l: Double = 1.0, c: Double = 1.15, v: Long = 0, close: Long = 2) =
            Candle(eu, Timeframe.H1, o, h, l, c, v, 1, close)
        // Candles here open at 1 and close at 2; a flat bar is valid.
        candle()
        candle(o = 1.2, h = 1.2, l = 1.2, c = 1.2)
        // Each call breaks one rule: a non-finite open or high, a zero low, a close above the
        // high, an open below the low, negative volume, or a close time not after the open time.
        fails { candle(o = Double.NaN) }
        fails { candle(h = Double.POSITIVE_INFINITY) }
        fails { candle(l = 0.0) }
        fails { candle(c = 1.25) }
        fails { candle(o = 0.99) }
        fails { candle(v = -1) }
        fails { candle(close = 1) }
        // A symbol needs two different three-letter uppercase codes, a non-zero pip and a minimum
        // lot no larger than its maximum.
        assertEquals("GBP/JPY", ForexSymbol("GBP", "JPY").code)
        fails { ForexSymbol("eur", "USD") }
        fails { ForexSymbol("EURO", "USD") }
        fails { ForexSymbol("USD", "USD") }
        fails { ForexSymbol("EUR", "USD", pip = ZERO) }
        fails { ForexSymbol("EUR", "USD", minimumLot = "1".decimal(), maximumLot = "0.5".decimal()) }
    }
}
