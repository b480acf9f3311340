/*
 * Declares the version 2 Room database over six entity tables and exposes one data access object
 * through tradingDao. The companion holds the step that upgrades a version 1 file to version 2 by
 * adding the three newer tables, so opening an old file keeps the earlier tables and their rows.
 */
package com.ixtevo.fx.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Bumping version requires a matching Migration from the previous number; the delegate in
 * TradingDatabase_Impl passes the same 2.
 */
@Database(
    entities = [
        SessionEntity::class,
        EventEntity::class,
        CandleEntity::class,
        TradeRecordEntity::class,
        DecisionEntity::class,
        EquityEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class TradingDatabase : RoomDatabase() {
    abstract fun tradingDao(): TradingDao

    companion object {
        // Adds the trade record, decision record and equity sample tables.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // The SQL below must produce tables and indexes that equal what onValidateSchema in
            // TradingDatabase_Impl expects, column for column and by index name; otherwise opening
            // a migrated file fails validation. IF NOT EXISTS lets the step run on a file that
            // already has any of these tables.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS trade_records (id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, symbol TEXT NOT NULL, strategyId TEXT NOT NULL, strategyVersion TEXT NOT NULL, source TEXT NOT NULL, closedAt INTEGER NOT NULL, tradeJson TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_trade_records_sessionId_closedAt ON trade_records(sessionId, closedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_trade_records_strategyId_strategyVersion ON trade_records(strategyId, strategyVersion)")
                db.execSQL("CREATE TABLE IF NOT EXISTS decision_records (id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, timestamp INTEGER NOT NULL, symbol TEXT NOT NULL, timeframe TEXT NOT NULL, decision TEXT NOT NULL, setupScore INTEGER NOT NULL, detailJson TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_decision_records_sessionId_timestamp ON decision_records(sessionId, timestamp)")
                db.execSQL("CREATE TABLE IF NOT EXISTS equity_samples (sessionId TEXT NOT NULL, timestamp INTEGER NOT NULL, equity TEXT NOT NULL, balance TEXT NOT NULL, PRIMARY KEY(sessionId,timestamp))")
            }
        }
    }
}
