/*
 * Holds a risk check's result, which is approved exactly when its reasons list is empty.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.ZERO
import java.math.BigDecimal

data class RiskDecision(
    val reasons: List<String>,
    val riskAmount: BigDecimal = ZERO,
    val margin: BigDecimal = ZERO,
) {
    val approved get() = reasons.isEmpty()
}
