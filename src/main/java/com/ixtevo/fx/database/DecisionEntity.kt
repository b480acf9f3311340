/*
 * Room row for one trading decision with its setup score and JSON detail, indexed for time-ordered
 * lookups by session or by symbol and timeframe.
 */
package com.ixtevo.fx.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "decisions",
    indices = [Index("sessionId", "symbol", "timestamp"), Index("symbol", "timeframe", "timestamp")]
)
data class DecisionEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val timestamp: Long,
    val symbol: String,
    val timeframe: String,
    val decision: String,
    val setupScore: Int,
    val detailJson: String
)
