/*
 * Holds risk thresholds as decimals with defaults, and rejects out-of-range values at
 * construction, so every instance, including copies, passes the checks below.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import java.math.BigDecimal

data class RiskLimits(
    val maximumRiskPercent: BigDecimal = decimal("1"),
    val maximumDailyLossPercent: BigDecimal = decimal("3"),
    val minimumRewardRisk: BigDecimal = decimal("1.5"),
    val maximumSpreadPips: BigDecimal = decimal("3"),
    val maximumPositions: Int = 5,
    val leverage: BigDecimal = decimal("30"),
    val slippagePips: BigDecimal = decimal("0.2"),
    val maximumWeeklyLossPercent: BigDecimal = decimal("6"),
    val maximumDrawdownPercent: BigDecimal = decimal("15"),
    val maximumPortfolioRiskPercent: BigDecimal = decimal("4"),
    val maximumCurrencyPositions: Int = 3,
    val lossCooldownMinutes: Int = 15,
    val maximumConsecutiveLosses: Int = 5,
    val stopOutMarginLevel: BigDecimal = decimal("50"),
    val commissionPerLotSide: BigDecimal = ZERO,
) {
    init {
        // Risk per trade must be above zero and at most 5, so a value of 6 throws
        // IllegalArgumentException.
        require(maximumRiskPercent > ZERO && maximumRiskPercent <= decimal("5"))
        require(maximumDailyLossPercent > ZERO && minimumRewardRisk > ZERO && maximumSpreadPips > ZERO)
        // Leverage is bounded to 1 through 100 inclusive, while slippage may be zero but not
        // negative.
        require(maximumPositions > 0 && leverage >= BigDecimal.ONE && leverage <= decimal("100") && slippagePips >= ZERO)
        require(maximumWeeklyLossPercent > ZERO && maximumDrawdownPercent > ZERO && maximumPortfolioRiskPercent > ZERO)
        require(maximumCurrencyPositions > 0 && lossCooldownMinutes >= 0 && maximumConsecutiveLosses > 0)
        // Commission may be zero, which is the default, but a stop-out level of zero is rejected.
        require(stopOutMarginLevel > ZERO && commissionPerLotSide >= ZERO)
    }
}
