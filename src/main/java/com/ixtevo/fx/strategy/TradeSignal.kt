/*
 * Immutable record of one strategy evaluation for a symbol and timeframe, where entry, stopLoss
 * and takeProfit may be null.
 */
package com.ixtevo.fx.strategy

import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Timeframe
import java.math.BigDecimal

/**
 * strategyId and strategyVersion identify the producing strategy, and reasons carries
 * human-readable explanations for the decision.
 */
data class TradeSignal(
    val symbol: ForexSymbol,
    val timeframe: Timeframe,
    val decision: Decision,
    val setupScore: Int,
    val entry: BigDecimal?,
    val stopLoss: BigDecimal?,
    val takeProfit: BigDecimal?,
    val regime: Regime,
    val strategyId: String,
    val strategyVersion: String,
    val timestamp: Long,
    val reasons: List<String>,
)
