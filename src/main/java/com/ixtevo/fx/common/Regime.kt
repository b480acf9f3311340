/*
 * Seven market-state labels covering trend, range, volatility, breakout and uncertainty.
 */
package com.ixtevo.fx.common

enum class Regime {
    TRENDING_UP, TRENDING_DOWN, RANGING, HIGH_VOLATILITY, LOW_VOLATILITY, BREAKOUT, UNCERTAIN,
}
