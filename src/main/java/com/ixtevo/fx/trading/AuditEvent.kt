/*
 * Records one audit action; id defaults to a fresh random UUID string.
 */
package com.ixtevo.fx.trading

import java.util.UUID

data class AuditEvent(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long,
    val action: String,
    val detail: String,
)
