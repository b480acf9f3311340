/*
 * A simulated broker that applies trading actions to an immutable BrokerState and returns a
 * Transition holding the next state, audit events and an optional error reason. open and
 * placePending run the same gate: marketFailure checks quotes, metrics values the account,
 * RiskManager.evaluate approves the order, and portfolioFailure applies account-wide limits. close
 * realizes profit in the account currency. onTick closes positions at their stop or target, fires
 * pending orders through open, and runs a margin stop-out loop. The input state is never mutated,
 * so callers must keep the returned state; every reject and change bumps revision by one.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.common.dividedBy
import com.ixtevo.fx.risk.CurrencyConversion
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.risk.RiskContext
import com.ixtevo.fx.risk.RiskManager
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

/**
 * Holds no state of its own. The RiskManager supplies the limits, execution prices and per-order
 * approval used by every action.
 */
class VirtualBroker(
    val risk: RiskManager = RiskManager(),
) {
    /**
     * Marks buys at the bid and sells at the ask, the prices they would close at, then converts
     * each quote-currency profit into the account currency. Margin level is equity over used
     * margin times 100, so equity 10,500 against 2,000 used gives 525. It is null when no margin
     * is in use.
     */
    fun metrics(
        state: BrokerState,
        quotes: Map<String, Tick>,
        now: Long = System.currentTimeMillis(),
    ): AccountMetrics {
        val floating = state.positions.fold(ZERO) { acc, position ->
            val tick = quotes[position.intent.symbol.code] ?: return@fold acc
            val mark = if (position.intent.side == Side.BUY) tick.bid else tick.ask
            val profit = pnl(position, mark, position.intent.lots)
            // When no rate is found, ?: ZERO makes the position add nothing to floating.
            val profitRate = CurrencyConversion.rate(
                position.intent.symbol.quote,
                state.currency,
                quotes,
                now,
                liability = profit < ZERO,
            ) ?: ZERO
            acc + profit * profitRate
        }
        val used = state.positions.fold(ZERO) { acc, position -> acc + position.margin }
        val equity = state.balance + floating
        return AccountMetrics(
            balance = state.balance,
            floating = floating,
            equity = equity,
            margin = used,
            freeMargin = equity - used,
            marginLevel = if (used > ZERO) equity.dividedBy(used) * decimal("100") else null,
        )
    }

    /**
     * Leaves everything except revision untouched and passes the reason as the Transition error,
     * which onTick's stop-out loop checks to stop retrying.
     */
    private fun reject(state: BrokerState, now: Long, reason: String) =
        Transition(
            state.copy(revision = state.revision + 1),
            listOf(AuditEvent(timestamp = now, action = "REJECTED", detail = reason)),
            reason,
        )

    /**
     * Same revision bump and single audit event as reject, but with no error, marking the action
     * as accepted.
     */
    private fun changed(state: BrokerState, now: Long, action: String, detail: String) =
        Transition(
            state.copy(revision = state.revision + 1),
            listOf(AuditEvent(timestamp = now, action = action, detail = detail)),
        )

    /**
     * Returns the first failure reason, or null when the traded symbol and every open position
     * have a valid quote from the session's source and a fresh conversion into the account
     * currency. Callers rely on a null result to use quotes.getValue safely and to trust metrics.
     * The returns inside forEach leave the whole function because forEach is inline.
     */
    private fun marketFailure(
        state: BrokerState,
        quotes: Map<String, Tick>,
        symbol: ForexSymbol,
        now: Long,
    ): String? {
        val tick = quotes[symbol.code] ?: return "Market data unavailable"
        if (tick.source != state.source) return "Session data source mismatch"
        tick.invalidReason(now)?.let { return it }
        CurrencyConversion.rate(symbol.quote, state.currency, quotes, now) ?: return "Fresh account-currency conversion unavailable"
        state.positions.forEach {
            val positionTick = quotes[it.intent.symbol.code] ?: return "Position valuation unavailable"
            if (positionTick.source != state.source || positionTick.invalidReason(now) != null) return "Position valuation stale or invalid"
            CurrencyConversion.rate(it.intent.symbol.quote, state.currency, quotes, now)
                ?: return "Position conversion unavailable"
        }
        return null
    }

    fun open(
        state: BrokerState,
        intent: OrderIntent,
        quotes: Map<String, Tick>,
        now: Long,
        type: OrderType = OrderType.MARKET,
    ): Transition {
        // Caps the closed-trade history at 1,000 entries; close itself is not blocked, so
        // positions can still be exited.
        if (state.trades.size >= 1000) {
            return reject(state, now, "Session observation limit reached; archive this session before new entries")
        }
        marketFailure(state, quotes, intent.symbol, now)?.let { return reject(state, now, it) }
        // Cannot throw, because marketFailure has already confirmed this quote exists.
        val tick = quotes.getValue(intent.symbol.code)
        if (intent.signalId != null && intent.signalId in state.processedSignals.orEmpty()) return reject(state, now, "Signal already processed")

        val account = metrics(state, quotes, now)
        // Integer division turns epoch millis into a UTC day number, so realizedToday sums profit
        // only from trades closed since midnight UTC.
        val today = now / 86_400_000L
        val realizedToday = state.trades
            .filter { it.closedAt / 86_400_000L == today }
            .fold(ZERO) { acc, trade -> acc + trade.profit }
        // dailyLoss combines realized and floating losses and is floored at zero. For example,
        // realized -150 with floating -50 gives 200, while realized +100 with floating -30 gives
        // 0.
        val decision = risk.evaluate(
            intent,
            tick,
            now,
            RiskContext(
                equity = account.equity,
                freeMargin = account.freeMargin,
                dailyLoss = (-realizedToday - account.floating).max(ZERO),
                dailyStartingEquity = state.balance - realizedToday,
                positionCount = state.positions.size,
                accountCurrency = state.currency,
                quoteToAccount = CurrencyConversion.rate(intent.symbol.quote, state.currency, quotes, now),
            ),
        )
        if (!decision.approved) return reject(state, now, decision.reasons.joinToString("; "))

        val portfolioRejection = portfolioFailure(state, intent, account, decision.riskAmount, now)
        if (portfolioRejection != null) return reject(state, now, portfolioRejection)

        // Charged to the balance at once and stored on the position, so that close can attribute a
        // share of it to each partial exit.
        val commission = intent.lots * risk.limits.commissionPerLotSide
        val position = Position(
            id = UUID.randomUUID().toString(),
            intent = intent,
            entry = risk.executionPrice(intent.side, tick),
            margin = decision.margin,
            initialRisk = decision.riskAmount,
            openedAt = now,
            spread = tick.spread,
            entrySlippage = intent.symbol.pip * risk.limits.slippagePips,
            orderType = type,
            entryCommission = commission,
        )
        // Peak equity uses equity measured before this entry. Only the newest 10,000 signal ids
        // are kept, so duplicate detection covers only that window.
        val next = state.copy(
            balance = state.balance - commission,
            positions = state.positions + position,
            peakEquity = (state.peakEquity ?: state.startingBalance).max(account.equity),
            processedSignals = (state.processedSignals.orEmpty() + listOfNotNull(intent.signalId)).takeLast(10_000),
        )
        return changed(
            next,
            now,
            "OPEN",
            "${position.id} ${intent.symbol.code} ${intent.side} ${intent.lots} @ ${position.entry}; SL ${intent.stopLoss}; TP ${intent.takeProfit}; ${intent.strategyId}@${intent.strategyVersion}; risk ${decision.riskAmount}; commission $commission; ${intent.entryReason}",
        )
    }

    /**
     * A null lots closes the whole position. A partial close splits the realized trade from a
     * reduced position that keeps the original id.
     */
    fun close(
        state: BrokerState,
        id: String,
        lots: BigDecimal?,
        quotes: Map<String, Tick>,
        now: Long,
        reason: String = "Manual close",
    ): Transition {
        val position = state.positions.firstOrNull { it.id == id } ?: return reject(state, now, "Position not found")
        val tick = quotes[position.intent.symbol.code] ?: return reject(state, now, "Market data unavailable")
        // The quote is also checked against the position's own symbol, because close is reached
        // from onTick without marketFailure.
        if (tick.symbol != position.intent.symbol || tick.source != state.source || tick.invalidReason(now) != null) {
            return reject(state, now, "Stale or invalid closing quote")
        }
        val closeLots = lots ?: position.intent.lots
        val remaining = position.intent.lots - closeLots
        // The remainder test uses compareTo so scale differences do not matter. For example,
        // closing 0.07 of 0.10 lots with a 0.05 minimum lot leaves 0.03, which is rejected.
        if (closeLots <= ZERO || closeLots > position.intent.lots || closeLots.remainder(position.intent.symbol.lotStep).compareTo(ZERO) != 0 || (remaining > ZERO && remaining < position.intent.symbol.minimumLot)) {
            return reject(state, now, "Invalid partial close volume")
        }
        val closeSlippage = position.intent.symbol.pip * risk.limits.slippagePips
        // Slippage always worsens the exit: a buy sells at the bid minus slippage and a sell buys
        // back at the ask plus slippage.
        val exit = if (position.intent.side == Side.BUY) tick.bid - closeSlippage else tick.ask + closeSlippage
        if (exit <= ZERO) return reject(state, now, "Invalid closing price after slippage")
        // Closing 0.30 of 1.00 lots gives fraction 0.3, which scales initialRisk and the
        // entry-commission share.
        val fraction = closeLots.dividedBy(position.intent.lots)
        val gross = pnl(position, exit, closeLots)
        val conversion = CurrencyConversion.rate(position.intent.symbol.quote, state.currency, quotes, now, liability = gross < ZERO)
            ?: return reject(state, now, "Closing conversion unavailable")
        val closeCommission = closeLots * risk.limits.commissionPerLotSide
        val entryCommission = (position.entryCommission ?: ZERO) * fraction
        // Net of this close's commission and the proportional entry commission. For example, 100
        // converted gross, 3 closing commission and 10 × 0.3 entry share gives 94.
        val profit = gross * conversion - closeCommission - entryCommission
        val closed = ClosedTrade(
            id = UUID.randomUUID().toString(),
            positionId = position.id,
            intent = position.intent.copy(lots = closeLots),
            entry = position.entry,
            exit = exit,
            openedAt = position.openedAt,
            closedAt = now,
            profit = profit,
            reason = reason,
            initialRisk = position.initialRisk * fraction,
            spread = position.spread,
            entrySlippage = position.entrySlippage,
            exitSlippage = closeSlippage,
            orderType = position.orderType,
            commission = entryCommission + closeCommission,
        )
        // The surviving part keeps (1 − fraction) of margin and risk, so margin 1,000 closed at
        // 0.3 leaves 700. Its entry commission drops by the share already attributed.
        val reducedPosition = if (remaining > ZERO) listOf(position.copy(
            intent = position.intent.copy(lots = remaining),
            margin = position.margin * (BigDecimal.ONE - fraction),
            initialRisk = position.initialRisk * (BigDecimal.ONE - fraction),
            entryCommission = (position.entryCommission ?: ZERO) - entryCommission,
        )) else emptyList()
        // The entry commission was already charged to the balance when the position was opened.
        val next = state.copy(
            balance = state.balance + gross * conversion - closeCommission,
            positions = state.positions.filterNot { it.id == id } + reducedPosition,
            trades = state.trades + closed,
        )
        return changed(next, now, "CLOSE", "$id $closeLots @ $exit; $reason; realized $profit; commission ${entryCommission + closeCommission}")
    }

    /**
     * Stores a conditional order without margin or commission. Its full checks run again through
     * open when onTick triggers it.
     */
    fun placePending(
        state: BrokerState,
        intent: OrderIntent,
        type: OrderType,
        price: BigDecimal,
        quotes: Map<String, Tick>,
        now: Long,
    ): Transition {
        marketFailure(state, quotes, intent.symbol, now)?.let { return reject(state, now, it) }
        val tick = quotes.getValue(intent.symbol.code)
        // Buy orders compare to the ask and sell orders to the bid. Limits must sit on the
        // favorable side of the market and stops on the adverse side. At most 20 orders may be
        // pending.
        val valid = when (type) {
            OrderType.BUY_LIMIT -> intent.side == Side.BUY && price < tick.ask
            OrderType.BUY_STOP -> intent.side == Side.BUY && price > tick.ask
            OrderType.SELL_LIMIT -> intent.side == Side.SELL && price > tick.bid
            OrderType.SELL_STOP -> intent.side == Side.SELL && price < tick.bid
            else -> false
        } && price > ZERO && state.orders.size < 20 && intent.lots > ZERO
        if (!valid) return reject(state, now, "Invalid pending order or order limit reached")
        // Risk is evaluated as if the order filled at its trigger price with the current spread.
        val entryTick = if (intent.side == Side.BUY) tick.copy(ask = price, bid = price - tick.spread) else tick.copy(bid = price, ask = price + tick.spread)
        val account = metrics(state, quotes, now)
        val today = now / 86_400_000L
        val realizedToday = state.trades.filter { it.closedAt / 86_400_000L == today }.fold(ZERO) { acc, trade -> acc + trade.profit }
        val decision = risk.evaluate(intent, entryTick, now, RiskContext(
            account.equity, account.freeMargin, (-realizedToday - account.floating).max(ZERO),
            state.balance - realizedToday, state.positions.size, state.currency,
            CurrencyConversion.rate(intent.symbol.quote, state.currency, quotes, now),
        ))
        if (!decision.approved) return reject(state, now, decision.reasons.joinToString("; "))
        val portfolioRejection = portfolioFailure(state, intent, account, decision.riskAmount, now)
        if (portfolioRejection != null) return reject(state, now, portfolioRejection)
        val order = PendingOrder(UUID.randomUUID().toString(), intent, type, price, now)
        return changed(state.copy(orders = state.orders + order), now, "PENDING", "${order.id} $type ${intent.symbol.code} @ $price; risk rechecked on trigger")
    }

    /**
     * Unknown ids are rejected, so a cancel of a filled or already removed order still records a
     * REJECTED event.
     */
    fun cancel(state: BrokerState, id: String, now: Long): Transition =
        if (state.orders.any { it.id == id }) changed(state.copy(orders = state.orders.filterNot { it.id == id }), now, "CANCEL", id)
        else reject(state, now, "Order not found")

    /**
     * Stops may only tighten. A buy stop at 1.0950 can move to 1.0970 but not to 1.0930, and it
     * must stay below the bid while the target stays above the ask. A sell mirrors this, with the
     * target below the bid and the stop above the ask.
     */
    fun modify(state: BrokerState, id: String, stop: BigDecimal, target: BigDecimal, quotes: Map<String, Tick>, now: Long): Transition {
        val position = state.positions.firstOrNull { it.id == id } ?: return reject(state, now, "Position not found")
        marketFailure(state, quotes, position.intent.symbol, now)?.let { return reject(state, now, it) }
        val tick = quotes.getValue(position.intent.symbol.code)
        val valid = if (position.intent.side == Side.BUY) {
            stop > ZERO && stop < tick.bid && target > tick.ask && stop >= position.intent.stopLoss
        } else {
            target > ZERO && target < tick.bid && stop > tick.ask && stop <= position.intent.stopLoss
        }
        if (!valid) return reject(state, now, "Invalid levels or stop widens risk")
        val updated = state.positions.map {
            if (it.id == id) it.copy(intent = it.intent.copy(stopLoss = stop, takeProfit = target)) else it
        }
        return changed(state.copy(positions = updated), now, "MODIFY", "$id SL $stop TP $target")
    }

    /**
     * Runs three phases in order: stop and target closes, pending-order triggers, then margin
     * stop-out. Each phase sees the state left by the one before, and events accumulate in order.
     */
    fun onTick(state: BrokerState, tick: Tick, quotes: Map<String, Tick>, now: Long): Transition {
        if (tick.source != state.source || tick.invalidReason(now) != null) return reject(state, now, "Invalid market tick")
        val events = mutableListOf<AuditEvent>()
        var current = state

        // Stop and target use the same side prices as metrics. If both are hit, the close is
        // labelled a stop loss.
        current.positions.filter { it.intent.symbol == tick.symbol }.forEach { position ->
            val stopHit = when (position.intent.side) {
                Side.BUY -> tick.bid <= position.intent.stopLoss
                Side.SELL -> tick.ask >= position.intent.stopLoss
            }
            val targetHit = when (position.intent.side) {
                Side.BUY -> tick.bid >= position.intent.takeProfit
                Side.SELL -> tick.ask <= position.intent.takeProfit
            }
            if (stopHit || targetHit) {
                // A failed close still replaces current with the rejected state, so the REJECTED
                // event is recorded and the position stays open.
                val transition = close(current, position.id, null, quotes, now, if (stopHit) "Stop loss" else "Take profit")
                current = transition.state
                events += transition.events
            }
        }

        // Read after the closes above, so orders placed earlier in this call are already
        // reflected.
        current.orders.filter { it.intent.symbol == tick.symbol }.forEach { order ->
            val triggered = when (order.type) {
                OrderType.BUY_LIMIT -> tick.ask <= order.price
                OrderType.BUY_STOP -> tick.ask >= order.price
                OrderType.SELL_LIMIT -> tick.bid >= order.price
                OrderType.SELL_STOP -> tick.bid <= order.price
                else -> false
            }
            if (!triggered) return@forEach
            // A limit order whose slipped execution price is worse than its limit stays pending
            // for a later tick. Stop orders fill at whatever price results.
            val executable = risk.executionPrice(order.intent.side, tick)
            if (order.type == OrderType.BUY_LIMIT && executable > order.price ||
                order.type == OrderType.SELL_LIMIT && executable < order.price
            ) return@forEach
            // The order is removed before open runs, so if open rejects it, the order is dropped
            // along with the REJECTED event.
            val withoutOrder = current.copy(orders = current.orders.filterNot { it.id == order.id })
            val transition = open(withoutOrder, order.intent, quotes, now, order.type)
            current = transition.state
            events += AuditEvent(timestamp = now, action = "TRIGGER", detail = order.id)
            events += transition.events
        }

        // Stop-out: close the worst-valued position until the margin level recovers.
        if (current.positions.isNotEmpty() && marketFailure(current, quotes, tick.symbol, now) == null) {
            // Runs only when every position can be valued. For example, equity 900 against 2,000
            // used gives 45, which is below a stop-out level of 50 and so triggers a close.
            var account = metrics(current, quotes, now)
            while (current.positions.isNotEmpty() && account.marginLevel != null && account.marginLevel < risk.limits.stopOutMarginLevel) {
                // The lowest converted profit marks the largest loss. A missing rate falls back to
                // 1, so that position is compared in its quote currency.
                val worst = current.positions.minBy { position ->
                    val mark = quotes.getValue(position.intent.symbol.code)
                    val value = pnl(position, if (position.intent.side == Side.BUY) mark.bid else mark.ask, position.intent.lots)
                        .times(CurrencyConversion.rate(position.intent.symbol.quote, current.currency, quotes, now) ?: BigDecimal.ONE)
                    value
                }
                val transition = close(current, worst.id, null, quotes, now, "Margin stop-out")
                // Stops the loop when a close fails, so the same position is not retried forever.
                if (transition.error != null) break
                // Each stop-out also discards every pending order.
                current = transition.state.copy(orders = emptyList())
                events += transition.events
                account = metrics(current, quotes, now)
            }
        }
        return Transition(current, events)
    }

    /**
     * Checks run in order (drawdown, aggregate risk, currency concentration, weekly loss, loss
     * streak, then cooldown), and the first failure is returned. For drawdown, a peak of 10,000
     * with equity 9,000 and a 10 percent limit gives 1,000 × 100 ≥ 10,000 × 10, so the order is
     * rejected.
     */
    private fun portfolioFailure(state: BrokerState, intent: OrderIntent, account: AccountMetrics, addedRisk: BigDecimal, now: Long): String? {
        val limits = risk.limits
        val peak = (state.peakEquity ?: state.startingBalance).max(account.equity)
        if (peak > ZERO && (peak - account.equity) * decimal("100") >= peak * limits.maximumDrawdownPercent) return "Maximum drawdown reached"
        // Sums initialRisk for existing positions plus the new order's risk and compares it to a
        // percentage of current equity.
        val aggregate = state.positions.fold(addedRisk) { acc, position -> acc + position.initialRisk }
        if (aggregate > account.equity * limits.maximumPortfolioRiskPercent.dividedBy(decimal("100"))) return "Aggregate portfolio risk exceeded"
        listOf(intent.symbol.base, intent.symbol.quote).forEach { currency ->
            if (state.positions.count { currency == it.intent.symbol.base || currency == it.intent.symbol.quote } >= limits.maximumCurrencyPositions) {
                return "Currency concentration limit: $currency"
            }
        }
        // Start of the current week (Monday, UTC).
        val date = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate()
        // Subtracts the weekday offset, so a Wednesday date moves back two days to Monday 00:00
        // UTC.
        val weekStart = date.minusDays((date.dayOfWeek.value - 1).toLong()).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        val weekly = state.trades.filter { it.closedAt >= weekStart }.fold(ZERO) { acc, trade -> acc + trade.profit }
        val weeklyLoss = (-weekly - account.floating).max(ZERO)
        // The base is the balance minus this week's realized profit, so losses are measured
        // against the week's opening balance.
        if (weeklyLoss * decimal("100") >= (state.balance - weekly) * limits.maximumWeeklyLossPercent) return "Maximum weekly loss reached"
        // Trades are ordered newest first, so takeWhile counts only the unbroken run of losses
        // that ends with the latest trade.
        val recentLosses = state.trades.sortedByDescending { it.closedAt }.takeWhile { it.profit < ZERO }
        if (recentLosses.size >= limits.maximumConsecutiveLosses && now - state.trades.maxBy { it.closedAt }.closedAt < 86_400_000L) {
            return "Consecutive loss limit; paused for 24 hours"
        }
        // Any run of two or more losses pauses entries until lossCooldownMinutes have passed since
        // the latest close.
        if (recentLosses.size >= 2 && now - state.trades.maxBy { it.closedAt }.closedAt < limits.lossCooldownMinutes * 60_000L) {
            return "Cooldown after consecutive losses"
        }
        return null
    }

    /**
     * Returns profit in the symbol's quote currency. For example, a buy at 1.1000 marked at 1.1050
     * with 0.5 lots and contract size 100,000 gives 0.005 × 0.5 × 100,000 = 250.
     */
    private fun pnl(position: Position, price: BigDecimal, lots: BigDecimal): BigDecimal {
        val points = if (position.intent.side == Side.BUY) price - position.entry else position.entry - price
        return points * lots * position.intent.symbol.contractSize
    }
}
