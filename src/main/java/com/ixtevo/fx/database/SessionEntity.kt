/*
 * Room row holding a session's whole state as JSON, with a revision number used by compare-and-set
 * updates.
 */
package com.ixtevo.fx.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sessions",
    indices = [Index("createdAt"), Index("revision")]
)
data class SessionEntity(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val revision: Long,
    val stateJson: String
)
