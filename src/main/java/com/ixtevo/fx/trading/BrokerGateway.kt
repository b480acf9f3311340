/*
 * Suspending broker contract: fetch the connection, submit commands, look up acknowledgements by
 * idempotency key, and disconnect.
 */
package com.ixtevo.fx.trading

interface BrokerGateway {
    suspend fun connection(): BrokerConnection?
    suspend fun submit(command: BrokerCommand): BrokerAcknowledgement
    suspend fun reconcile(idempotencyKey: String): BrokerAcknowledgement?
    suspend fun disconnect()
}
