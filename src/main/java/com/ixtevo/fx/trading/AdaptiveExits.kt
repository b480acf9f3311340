/*
 * Proposes a tighter stop and, optionally, a further take-profit for an open EUR/USD position,
 * returning null when any guard fails or neither level moves by at least a pip. Progress is
 * measured as favourable price movement against the initial risk per unit (R). From +1R the stop
 * goes to entry plus costs. From +1.5R it also trails one ATR behind price. The stop only moves in
 * the position's favour, and target extensions are capped at 4R from entry.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import java.math.BigDecimal
import java.math.RoundingMode

object AdaptiveExits {
    fun propose(
        position: Position, tick: Tick, now: Long, atr: BigDecimal, contextTime: Long,
        continuation: Boolean, lastAdjustment: Long = 0L
    ): ExitAdjustment? {
        val intent = position.intent
        if (intent.symbol.code != "EUR/USD" || tick.symbol != intent.symbol || tick.invalidReason(now) != null) return null
        val candleAge = now - contextTime
        // The context candle must be between zero and two hours old, so future timestamps are
        // rejected too.
        if (candleAge !in 0L..(2 * 60 * 60 * 1000L)) return null
        // Requires 15 seconds since the last adjustment; the default of 0 lets the first call
        // through.
        if (atr <= ZERO || now - lastAdjustment < 15_000 || intent.lots <= ZERO) return null
        val isLong = intent.side == Side.BUY
        val contractSize = intent.lots.multiply(intent.symbol.contractSize)
        // Turns money risk into a price distance, e.g. risk 50 over 100,000 units gives 0.0005.
        val riskPerUnit = position.initialRisk.divide(contractSize, 12, RoundingMode.HALF_UP)
        if (riskPerUnit <= ZERO) return null

        val spread = tick.spread
        if (spread > intent.symbol.pip.multiply(decimal("3"))) return null
        if (tick.spread > atr.multiply(decimal("0.15"))) return null // Strictly reject wide spreads relative to ATR
        val price = if (isLong) tick.bid else tick.ask
        val entry = position.entry
        val favourable = if (isLong) price - entry else entry - price
        if (favourable < riskPerUnit) return null // Wait for +1R floor

        // Calculate cost-covering break-even floor with safety buffer
        val totalCost = tick.spread + intent.symbol.pip.multiply(decimal("0.4"))
        // Entry 1.10000, spread 0.00010 and a 0.0001 pip give a long floor of 1.10014.
        var breakevenFloor = if (isLong) entry + totalCost else entry - totalCost

        if (favourable >= riskPerUnit.multiply(decimal("1.5"))) {
            val chandelier = if (isLong) price - atr else price + atr
            breakevenFloor = if (isLong) breakevenFloor.max(chandelier) else breakevenFloor.min(chandelier)
        }

        val originalStop = intent.stopLoss
        val adaptiveStop = if (isLong) breakevenFloor.max(originalStop) else breakevenFloor.min(originalStop)
        // Rounding moves the stop slightly away from price, so it cannot cross the market.
        var stop = adaptiveStop.setScale(5, if (isLong) RoundingMode.DOWN else RoundingMode.UP)

        var takeProfit = intent.takeProfit
        val targetDistance = if (isLong) takeProfit - price else price - takeProfit
        // Extends only on model continuation, at 1.5R or more, when the target is within half an
        // ATR.
        if (continuation && favourable >= riskPerUnit.multiply(decimal("1.5")) && targetDistance > ZERO && targetDistance <= atr.multiply(decimal("0.5"))) {
            val hardTarget = if (isLong) entry + riskPerUnit.multiply(decimal("4")) else entry - riskPerUnit.multiply(decimal("4"))
            // Long entry 1.1000, risk 0.0010, TP 1.1030, ATR 0.0016: 1.1038, under the 1.1040 cap;
            // never below the old target.
            takeProfit = if (isLong) takeProfit.add(atr.multiply(decimal("0.5"))).min(hardTarget).max(takeProfit) else takeProfit.subtract(atr.multiply(decimal("0.5"))).max(hardTarget).min(takeProfit)
            takeProfit = takeProfit.setScale(5, if (isLong) RoundingMode.DOWN else RoundingMode.UP)
        }

        // Both levels must sit on the correct side of the live quote, or nothing is proposed.
        val valid = if (isLong) stop >= intent.stopLoss && stop < tick.bid && takeProfit > tick.ask
        else stop <= intent.stopLoss && stop > tick.ask && takeProfit > ZERO && takeProfit < tick.bid
        if (!valid) return null
        // Moves under one pip are ignored, and that level keeps its original value.
        val changedStop = (stop - intent.stopLoss).abs() >= intent.symbol.pip
        val changedTarget = (takeProfit - intent.takeProfit).abs() >= intent.symbol.pip
        if (!changedStop && !changedTarget) return null
        return ExitAdjustment(
            if (changedStop) stop else intent.stopLoss, if (changedTarget) takeProfit else intent.takeProfit,
            "Adaptive EUR/USD paper exits: risk cannot increase; target extension requires model continuation; 4R target cap"
        )
    }
}
