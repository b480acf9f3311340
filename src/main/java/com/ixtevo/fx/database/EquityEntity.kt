/*
 * One equity and balance sample per session and timestamp, both stored as strings.
 */
package com.ixtevo.fx.database

import androidx.room.Entity

@Entity(
    tableName = "equity_points",
    primaryKeys = ["sessionId", "timestamp"]
)
data class EquityEntity(
    val sessionId: String,
    val timestamp: Long,
    val equity: String,
    val balance: String
)
