/*
 * Immutable record of a demo pairing's id, token, code and two Long deadlines.
 */
package com.ixtevo.fx

data class DemoPairing(
    val id: String,
    val deviceToken: String,
    val pairingCode: String,
    val pairUntil: Long,
    val expiresAt: Long,
)
