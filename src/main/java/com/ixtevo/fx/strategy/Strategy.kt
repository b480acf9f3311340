/*
 * Contract for a versioned strategy that turns a StrategyContext into a TradeSignal.
 */
package com.ixtevo.fx.strategy

import com.ixtevo.fx.common.Timeframe

interface Strategy {
    val id: String
    val name: String
    val version: String
    val requiredIndicators: Set<String>
    val supportedTimeframes: Set<Timeframe>
    fun evaluate(context: StrategyContext): TradeSignal
}
