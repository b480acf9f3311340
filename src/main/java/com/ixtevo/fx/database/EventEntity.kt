/*
 * Room row for one simulation event; the (sessionId, timestamp) index serves newest-first
 * per-session reads.
 */
package com.ixtevo.fx.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "simulation_events",
    indices = [Index("sessionId", "timestamp")]
)
data class EventEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val timestamp: Long,
    val action: String,
    val detail: String
)
