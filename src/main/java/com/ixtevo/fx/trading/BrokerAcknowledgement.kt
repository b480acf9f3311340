/*
 * Broker reply to a command, matched to it by idempotency key.
 */
package com.ixtevo.fx.trading

data class BrokerAcknowledgement(val idempotencyKey: String, val state: CommandState, val brokerTicket: String?, val revision: Long?, val reason: String?)
