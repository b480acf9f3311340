/*
 * Immutable broker request keyed by an idempotency key; ticket, side and volume may be null, while
 * stop loss and take profit are required strings.
 */
package com.ixtevo.fx.trading

data class BrokerCommand(
    val idempotencyKey: String,
    val connectionId: String,
    val symbol: String,
    val expectedRevision: Long,
    val expiresAt: Long,
    val action: String,
    val positionTicket: String?,
    val side: String?,
    val volume: String?,
    val stopLoss: String,
    val takeProfit: String,
)
