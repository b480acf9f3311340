/*
 * Holds one account snapshot from balance to margin; marginLevel may be null.
 */
package com.ixtevo.fx.trading

import java.math.BigDecimal

data class AccountMetrics(
    val balance: BigDecimal,
    val floating: BigDecimal,
    val equity: BigDecimal,
    val margin: BigDecimal,
    val freeMargin: BigDecimal,
    val marginLevel: BigDecimal?,
)
