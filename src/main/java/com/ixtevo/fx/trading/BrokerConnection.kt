/*
 * Immutable description of one broker account link, tagged demo or live.
 */
package com.ixtevo.fx.trading

data class BrokerConnection(
    val id: String,
    val broker: String,
    val server: String,
    val platform: String,
    val environment: BrokerEnvironment,
    val accountReference: String,
)
