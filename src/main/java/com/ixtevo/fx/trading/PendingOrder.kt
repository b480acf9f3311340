/*
 * Holds an order waiting at a price, with its type, intent and creation time.
 */
package com.ixtevo.fx.trading

import com.ixtevo.fx.risk.OrderIntent
import java.math.BigDecimal

data class PendingOrder(
    val id: String,
    val intent: OrderIntent,
    val type: OrderType,
    val price: BigDecimal,
    val createdAt: Long,
)
