/*
 * Room queries for the trading store: sessions are read by highest revision and saved either
 * wholesale or through a revision check, while the other tables take replace-on-conflict inserts
 * and return capped, time-ordered reads.
 */
package com.ixtevo.fx.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TradingDao {
    /**
     * Chooses by highest revision rather than newest createdAt, and returns null when the table is
     * empty.
     */
    @Query("SELECT * FROM sessions ORDER BY revision DESC LIMIT 1")
    suspend fun latest(): SessionEntity?

    @Query("SELECT * FROM sessions ORDER BY createdAt DESC")
    suspend fun sessions(): List<SessionEntity>

    /**
     * REPLACE overwrites any session with the same id regardless of its revision; compareAndSet is
     * the checked path.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: SessionEntity)

    // Updates only when the stored revision still matches; returns the number of rows changed.
    @Query("UPDATE sessions SET revision = :next, stateJson = :json WHERE id = :id AND revision = :expected")
    suspend fun compareAndSet(id: String, expected: Long, next: Long, json: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCandle(candle: CandleEntity)

    // Keeps only the newest 500 candles of the given series.
    @Query("""
        DELETE FROM candles WHERE symbol = :symbol AND timeframe = :timeframe AND source = :source AND provider = :provider
        AND openTime NOT IN (SELECT openTime FROM candles WHERE symbol = :symbol AND timeframe = :timeframe AND source = :source AND provider = :provider ORDER BY openTime DESC LIMIT 500)
    """)
    /**
     * For example, with 502 rows in a series, the two oldest openTimes fall outside the newest 500
     * and are deleted; 500 or fewer rows delete nothing.
     */
    suspend fun trimCandles(symbol: String, timeframe: String, source: String, provider: String)

    /**
     * Filters only by source and provider, so several symbols and timeframes can mix, and
     * ascending order with LIMIT yields the oldest 500.
     */
    @Query("SELECT * FROM candles WHERE source = :source AND provider = :provider ORDER BY openTime ASC LIMIT 500")
    suspend fun candles(source: String, provider: String): List<CandleEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDecision(decision: DecisionEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvents(events: List<EventEntity>)

    @Query("SELECT * FROM simulation_events WHERE sessionId = :sessionId ORDER BY timestamp DESC LIMIT 500")
    suspend fun events(sessionId: String): List<EventEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEquity(equity: EquityEntity)

    /**
     * Ascending with LIMIT, so only the oldest 1000 points come back.
     */
    @Query("SELECT * FROM equity_points WHERE sessionId = :sessionId ORDER BY timestamp ASC LIMIT 1000")
    suspend fun equity(sessionId: String): List<EquityEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrades(trades: List<TradeRecordEntity>)

    /**
     * Pages newest-first; for example, limit 50 with offset 100 returns the third page.
     */
    @Query("SELECT * FROM trade_records WHERE sessionId = :sessionId ORDER BY closedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun trades(sessionId: String, limit: Int, offset: Int): List<TradeRecordEntity>
}
