/*
 * Bundles a BrokerState with its AuditEvent list and an error message, which defaults to null.
 */
package com.ixtevo.fx.trading

data class Transition(
    val state: BrokerState,
    val events: List<AuditEvent>,
    val error: String? = null
)
