/*
 * Room row holding one candle as JSON; the series columns plus openTime form the key, so
 * reinserting the same bar replaces it.
 */
package com.ixtevo.fx.database

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "candles",
    primaryKeys = ["symbol", "timeframe", "source", "provider", "openTime"],
    indices = [Index("symbol", "timeframe", "source", "provider", "openTime"), Index("provider", "source", "symbol", "timeframe", "openTime")]
)
data class CandleEntity(
    val symbol: String,
    val timeframe: String,
    val source: String,
    val provider: String,
    val openTime: Long,
    val candleJson: String
)
