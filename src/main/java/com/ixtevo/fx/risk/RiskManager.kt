/*
 * Runs a pre-trade gate over an order intent. Each rule appends a reason to one failure list
 * instead of returning early, so a single call reports every violation. evaluate prices the fill
 * through executionPrice, then derives the risk amount and margin, converting quote-currency
 * values into account currency with the context rate.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.common.dividedBy
import java.math.BigDecimal

class RiskManager(val limits: RiskLimits = RiskLimits()) {
    fun evaluate(intent: OrderIntent, tick: Tick, now: Long, context: RiskContext): RiskDecision {
        val failures = mutableListOf<String>()
        tick.invalidReason(now)?.let(failures::add)
        if (tick.symbol != intent.symbol) failures.add("Quote symbol mismatch")
        // No conversion is needed when the quote currency is the account currency. Otherwise a
        // null rate falls back to one further down, so the later checks still run after this
        // failure is logged.
        val accountRate = if (intent.symbol.quote == context.accountCurrency) BigDecimal.ONE else context.quoteToAccount
        if (accountRate == null || accountRate <= ZERO) failures.add("Fresh account-currency conversion unavailable")
        // compareTo is used because BigDecimal equals also compares scale. With a step of 0.01,
        // lots of 0.155 leave a remainder of 0.005 and fail.
        if (intent.lots < intent.symbol.minimumLot || intent.lots > intent.symbol.maximumLot || intent.lots.remainder(intent.symbol.lotStep).compareTo(ZERO) != 0) failures.add("Invalid lot size or lot step")
        if (context.equity <= ZERO) failures.add("No account equity")
        if (context.positionCount >= limits.maximumPositions) failures.add("Maximum positions reached")
        // Example: with a starting equity of 10000 and a 3 percent limit, trading stops once the
        // daily loss reaches 300.
        if (context.dailyLoss >= context.dailyStartingEquity * limits.maximumDailyLossPercent.dividedBy(decimal("100"))) failures.add("Maximum daily loss reached")
        if (tick.spread > intent.symbol.pip * limits.maximumSpreadPips) failures.add("Spread exceeds limit")
        val execution = executionPrice(intent.side, tick)
        if (execution <= ZERO) failures.add("Invalid execution price after slippage")
        // Buy stops must sit below the bid and sell stops above the ask. Targets are compared with
        // the slippage-adjusted fill.
        val validStops = if (intent.side == Side.BUY) {
            intent.stopLoss > ZERO && intent.stopLoss < tick.bid && intent.takeProfit > execution
        } else {
            intent.takeProfit > ZERO && intent.takeProfit < execution && intent.stopLoss > tick.ask
        }
        if (!validStops) failures.add("Invalid stop loss or take profit")
        val stopDistance = (execution - intent.stopLoss).abs()
        // Risk includes slippage on top of the stop distance; reward/risk uses the bare stop distance.
        val risk = stopDistance + intent.symbol.pip * limits.slippagePips
        val perUnitRisk = risk * intent.symbol.contractSize
        // Example: a 20-pip stop plus 1 slippage pip at a pip of 0.0001 gives 0.0021. Times 100000
        // units, 0.5 lots and a rate of 1, that is 105. A commission of 3.5 per lot side, charged
        // for entry and exit, adds 3.5, for 108.5.
        val riskAmount = perUnitRisk * intent.lots * (accountRate ?: BigDecimal.ONE) + limits.commissionPerLotSide * intent.lots * decimal("2")
        val reward = (intent.takeProfit - execution).abs()
        if (stopDistance <= ZERO || reward < stopDistance * limits.minimumRewardRisk) failures.add("Reward/risk below minimum")
        if (riskAmount > context.equity * limits.maximumRiskPercent.dividedBy(decimal("100"))) failures.add("Risk per trade exceeded")
        val notional = execution * intent.lots * intent.symbol.contractSize * (accountRate ?: BigDecimal.ONE)
        val margin = notional.dividedBy(limits.leverage)
        if (margin > context.freeMargin) failures.add("Insufficient free margin")
        return RiskDecision(failures, riskAmount, margin)
    }

    /**
     * Slippage always moves the fill against the trader: up from the ask for buys, down from the
     * bid for sells.
     */
    fun executionPrice(side: Side, tick: Tick): BigDecimal =
        if (side == Side.BUY) tick.ask + tick.symbol.pip * limits.slippagePips else tick.bid - tick.symbol.pip * limits.slippagePips
}
