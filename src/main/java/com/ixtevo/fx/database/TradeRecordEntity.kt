/*
 * Room row for one closed trade kept as JSON; its session, symbol and strategy columns feed
 * indices that filter a session's trades and order them by closedAt.
 */
package com.ixtevo.fx.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "trade_records",
    indices = [
        Index("sessionId", "closedAt"),
        Index("sessionId", "symbol", "closedAt"),
        Index("sessionId", "strategyId", "strategyVersion", "closedAt")
    ]
)
data class TradeRecordEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val symbol: String,
    val strategyId: String,
    val strategyVersion: String,
    val source: String,
    val closedAt: Long,
    val tradeJson: String
)
