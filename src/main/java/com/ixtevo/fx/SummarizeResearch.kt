/*
 * Paper-replays the engine's strategy over each symbol's bars and builds one text block per
 * symbol, with blocks separated by blank lines.
 */
package com.ixtevo.fx

import com.ixtevo.fx.analytics.PerformanceCalculator
import com.ixtevo.fx.backtest.PaperReplay
import com.ixtevo.fx.common.Candle

import java.math.RoundingMode

/**
 * Fewer than 61 bars skips the replay, so 60 bars yields only the insufficient-history line.
 */
fun TradingEngine.summarizeResearch(data: Map<String, List<Candle>>): String = data.entries.joinToString("\n\n") { (symbol, bars) ->
    if (bars.size < 61) "$symbol: insufficient history" else {
        val replay = PaperReplay()
            .run(bars, strategy)
        // Metrics come from the replay's trades measured against its starting balance and are
        // rounded half-even to cents.
        val metrics = PerformanceCalculator
            .calculate(replay.account.trades, replay.account.startingBalance)
        "$symbol · ${bars.size} H1 bars\nClosed fills ${metrics.count} · Net USD ${metrics.net.setScale(2, RoundingMode.HALF_EVEN)}\n" +
                "Rejected entries ${replay.rejected} · Realized drawdown USD ${metrics.maximumRealizedDrawdown.setScale(2, RoundingMode.HALF_EVEN)}"
    }
}
