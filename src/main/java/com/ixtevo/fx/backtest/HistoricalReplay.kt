/*
 * Produces one strategy signal per candle, each evaluated on all candles up to and including it at
 * that candle's close time; overlapping or misordered candles fail the require.
 */
package com.ixtevo.fx.backtest

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.strategy.Strategy
import com.ixtevo.fx.strategy.StrategyContext
import com.ixtevo.fx.strategy.TradeSignal

class HistoricalReplay {
    fun signals(candles: List<Candle>, strategy: Strategy): List<TradeSignal> = candles.zipWithNext().all { (a,b)-> a.closeTime <= b.openTime }.let{ require(it) }.let {
        candles.indices.map { strategy.evaluate(StrategyContext(candles[it].symbol, candles[it].timeframe, candles.take(it+1), candles[it].closeTime)) }
    }
}
