/*
 * Simulates a strategy trading through closed candles on a virtual broker. After a 60-bar warm-up,
 * each bar feeds the broker an open tick, may open one position from the signal, and then feeds
 * three more ticks for the high, low and close. Account state is threaded through by replacing it
 * with the state returned from each broker call. At the end any open position is closed at the
 * last close, and the account, bar count and rejection count are returned.
 */
package com.ixtevo.fx.backtest

import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.risk.PositionSizing
import com.ixtevo.fx.strategy.Decision
import com.ixtevo.fx.strategy.Strategy
import com.ixtevo.fx.strategy.StrategyContext
import com.ixtevo.fx.trading.BrokerState
import com.ixtevo.fx.trading.VirtualBroker
import java.math.BigDecimal

/** Replays closed candles with a simulated intrabar price sequence. */
class PaperReplay {
    fun run(candles: List<Candle>, strategy: Strategy): ReplayResult {
        // The first 60 candles are only history, so 61 is the minimum for at least one traded bar.
        require(candles.size >= 61)
        val symbol = candles.first().symbol
        require(symbol.quote == "USD") { "Historical conversion series required for non-USD quotes" }
        require(candles.all { it.symbol == symbol && it.timeframe == candles.first().timeframe })
        require(candles.zipWithNext().all { (a,b)-> a.closeTime <= b.openTime })
        // Bid is the given price, ask adds a fixed 1.2 pip spread
        fun quote(price: Double, time: Long): Tick { val b=BigDecimal.valueOf(price); val a=(BigDecimal.valueOf(price)+symbol.pip*"1.2".decimal()); return Tick(symbol,b,a,time,"historical-ohlc-simulation",DataSource.MOCK) }
        var broker = VirtualBroker(); var account = BrokerState(source = DataSource.MOCK, createdAt = candles.first().openTime)
        var rejected = 0
        // The strategy sees only candles before bar i and decides at its open, so it never sees
        // the bar it trades on.
        candles.indices.drop(60).forEach { i ->
            val candle = candles[i]; val signal = strategy.evaluate(StrategyContext(symbol, candle.timeframe, candles.take(i), candle.openTime))
            // The open tick is processed before any entry, so existing positions are updated or
            // exited first.
            var first = quote(candle.open, candle.openTime)
            account = broker.onTick(account, first, mapOf(symbol.code to first), first.timestamp).state
            // Only one position is held at a time, and any other decision leaves the account
            // unchanged.
            if (account.positions.isEmpty() && signal.decision in listOf(Decision.BUY, Decision.SELL)) {
                val side = if (signal.decision==Decision.BUY) Side.BUY else Side.SELL
                val fill = broker.risk.executionPrice(side, first)
                // Risk is the signal's entry-to-stop distance re-anchored at the fill: entry
                // 1.1000 and stop 1.0980 give risk 0.0020, so a BUY filled at 1.1012 gets stop
                // 1.0992 and target 1.1052 (2R).
                val risk = signal.entry!!.subtract(signal.stopLoss!!).abs(); val stop = if (side==Side.BUY) fill.subtract(risk) else fill.add(risk)
                val target = if (side==Side.BUY) fill.add(risk*"2".decimal()) else fill.subtract(risk*"2".decimal())
                val lots = PositionSizing.lots(account.balance, "0.5".decimal(), fill, stop, symbol, BigDecimal.ONE, symbol.pip*"0.2".decimal())
                // The last argument combines symbol code, bar open time and strategy id, so it
                // differs for every bar.
                val transition = broker.open(account, OrderIntent(symbol, side, lots, stop, target, strategy.id, strategy.version, signal.setupScore, candle.timeframe, signal.regime, "Chronological replay", "${symbol.code}:${candle.openTime}:${strategy.id}"), mapOf(symbol.code to first), first.timestamp)
                // The state is taken from the transition even when it carries an error, and only
                // errored opens are counted.
                if (transition.error != null) rejected++; account = transition.state
            }
            // Short positions see the high first, everything else sees the low first
            val exitsHigh = account.positions.firstOrNull()?.intent?.side?.let { it==Side.SELL } == true
            listOf(if(exitsHigh) candle.high else candle.low, if(exitsHigh) candle.low else candle.high, candle.close).forEachIndexed { n, price ->
                val t=quote(price, candle.openTime + (candle.closeTime-candle.openTime-1)*(n+1)/3)
                account = broker.onTick(account, t, mapOf(symbol.code to t), t.timestamp).state
            }
        }
        val last = quote(candles.last().close, candles.last().closeTime)
        // A snapshot list is iterated because account is replaced inside the loop.
        account.positions.toList().forEach { account = broker.close(account, it.id, lots = null, mapOf(symbol.code to last), last.timestamp).state }
        return ReplayResult(account, candles.size, rejected)
    }
}
