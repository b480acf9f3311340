/*
 * Implements the TradingDao persistence calls on a Room database. Six insert adapters are built
 * once in the constructor, each with its SQL and column binding, and they write sessions, events,
 * trade records, decisions, equity samples and candles. Each query method prepares a statement,
 * binds its arguments by position, reads the rows into entities and closes the statement in a
 * finally block. Every method runs through performSuspending: writes ask for a writable connection
 * inside a transaction, and reads ask for a read-only one with no transaction. Sessions carry a
 * revision number, and compareAndSet changes a session only when the stored revision still
 * matches, so callers learn from the returned row count whether they lost a race.
 */
package com.ixtevo.fx.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The constructor takes the database, and every method in the class reuses that one reference.
 * Apart from the database and the six adapters built in init, the class keeps no state.
 */
@Suppress("UNCHECKED_CAST", "ArrayInDataClass", "RedundantVisibilityModifier", "REDUNDANT_VISIBILITY_MODIFIER", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "MemberVisibilityCanBePrivate", "FunctionName", "PropertyName")
public class TradingDao_Impl(
  __db: RoomDatabase,
) : TradingDao {
  private val __db: RoomDatabase

  /**
   * Each insert adapter pairs one INSERT statement with a bind function. The placeholders are
   * numbered from 1 and must follow the column list of the statement in the same order.
   */
  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>

  private val __insertAdapterOfEventEntity: EntityInsertAdapter<EventEntity>

  private val __insertAdapterOfTradeRecordEntity: EntityInsertAdapter<TradeRecordEntity>

  private val __insertAdapterOfDecisionEntity: EntityInsertAdapter<DecisionEntity>

  private val __insertAdapterOfEquityEntity: EntityInsertAdapter<EquityEntity>

  private val __insertAdapterOfCandleEntity: EntityInsertAdapter<CandleEntity>
  /**
   * The database is stored before the adapters are created. The adapters themselves only hold SQL
   * text and binding code, and they receive a connection on each call.
   */
  init {
    this.__db = __db
    // The session insert uses OR ABORT, so a row that breaks a constraint makes insertSession
    // throw. The existing session row is left unchanged.
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `simulation_sessions` (`id`,`createdAt`,`revision`,`stateJson`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.createdAt)
        statement.bindLong(3, entity.revision)
        statement.bindText(4, entity.stateJson)
      }
    }
    // Events also use OR ABORT. A single conflicting event therefore fails the whole insertEvents
    // call instead of being skipped.
    this.__insertAdapterOfEventEntity = object : EntityInsertAdapter<EventEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `trade_events` (`id`,`sessionId`,`timestamp`,`action`,`detail`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.timestamp)
        statement.bindText(4, entity.action)
        statement.bindText(5, entity.detail)
      }
    }
    // OR IGNORE makes the database skip a trade record that conflicts with a stored row, without
    // raising an error. Re-sending the same trades leaves the stored copies as they were.
    this.__insertAdapterOfTradeRecordEntity = object : EntityInsertAdapter<TradeRecordEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `trade_records` (`id`,`sessionId`,`symbol`,`strategyId`,`strategyVersion`,`source`,`closedAt`,`tradeJson`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TradeRecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.symbol)
        statement.bindText(4, entity.strategyId)
        statement.bindText(5, entity.strategyVersion)
        statement.bindText(6, entity.source)
        statement.bindLong(7, entity.closedAt)
        statement.bindText(8, entity.tradeJson)
      }
    }
    // Decisions are also written with OR IGNORE. When a row is skipped, insertDecision reports it
    // through the returned id, not by throwing.
    this.__insertAdapterOfDecisionEntity = object : EntityInsertAdapter<DecisionEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `decision_records` (`id`,`sessionId`,`timestamp`,`symbol`,`timeframe`,`decision`,`setupScore`,`detailJson`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DecisionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.timestamp)
        statement.bindText(4, entity.symbol)
        statement.bindText(5, entity.timeframe)
        statement.bindText(6, entity.decision)
        // setupScore goes through toLong so it can be bound with bindLong. It is stored as an
        // integer column.
        statement.bindLong(7, entity.setupScore.toLong())
        statement.bindText(8, entity.detailJson)
      }
    }
    // Equity and balance are bound as text. Their values are stored and read back exactly as
    // strings, with no numeric conversion in the database.
    this.__insertAdapterOfEquityEntity = object : EntityInsertAdapter<EquityEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `equity_samples` (`sessionId`,`timestamp`,`equity`,`balance`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EquityEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.equity)
        statement.bindText(4, entity.balance)
      }
    }
    // OR REPLACE deletes any row that conflicts with the new candle and then inserts the new one.
    // Writing a candle again with the same key overwrites the earlier data.
    this.__insertAdapterOfCandleEntity = object : EntityInsertAdapter<CandleEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `candles` (`symbol`,`timeframe`,`source`,`provider`,`openTime`,`candleJson`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CandleEntity) {
        statement.bindText(1, entity.symbol)
        statement.bindText(2, entity.timeframe)
        statement.bindText(3, entity.source)
        statement.bindText(4, entity.provider)
        statement.bindLong(5, entity.openTime)
        statement.bindText(6, entity.candleJson)
      }
    }
  }

  /**
   * Runs in a write transaction. Because the adapter aborts on a conflict, a duplicate session
   * makes this call throw.
   */
  public override suspend fun insertSession(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }

  /**
   * Every event in the list is inserted inside one transaction. If any row aborts, the exception
   * ends the transaction and rolls it back, so none of the batch stays stored. An empty list
   * writes nothing.
   */
  public override suspend fun insertEvents(events: List<EventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEventEntity.insert(_connection, events)
  }

  /**
   * Each trade is tried on its own inside the transaction. Conflicting trades are skipped and the
   * rest are stored, so one call can store fewer rows than it was given.
   */
  public override suspend fun insertTrades(trades: List<TradeRecordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTradeRecordEntity.insert(_connection, trades)
  }

  /**
   * Returns the rowid of the new decision row. With OR IGNORE, a skipped duplicate produces -1
   * from insertAndReturnId, so callers can tell a fresh insert from a duplicate.
   */
  public override suspend fun insertDecision(decision: DecisionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDecisionEntity.insertAndReturnId(_connection, decision)
    _result
  }

  /**
   * Stores one equity sample. A conflicting sample is ignored quietly, so a repeated sample adds
   * no second row.
   */
  public override suspend fun insertEquity(equity: EquityEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEquityEntity.insert(_connection, equity)
  }

  /**
   * Stores one candle. Any conflicting row is replaced, so the latest write of a candle wins.
   */
  public override suspend fun insertCandle(candle: CandleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCandleEntity.insert(_connection, candle)
  }

  /**
   * Returns the newest session, or null when the table is empty. If two sessions share the same
   * createdAt, rowid DESC picks the one inserted last. For example, two rows at createdAt 1000
   * with rowids 4 and 9 return rowid 9.
   */
  public override suspend fun latest(): SessionEntity? {
    val _sql: String = "SELECT * FROM simulation_sessions ORDER BY createdAt DESC, rowid DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Because the query uses SELECT *, columns are found by name, not by position. A column
        // missing from the table throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _result: SessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          _result = SessionEntity(_tmpId,_tmpCreatedAt,_tmpRevision,_tmpStateJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all sessions, newest first, using the same createdAt and then rowid order as latest.
   * An empty table gives an empty list, never null.
   */
  public override suspend fun sessions(): List<SessionEntity> {
    val _sql: String = "SELECT * FROM simulation_sessions ORDER BY createdAt DESC, rowid DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfStateJson: Int = getColumnIndexOrThrow(_stmt, "stateJson")
        val _result: MutableList<SessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpStateJson: String
          _tmpStateJson = _stmt.getText(_columnIndexOfStateJson)
          _item = SessionEntity(_tmpId,_tmpCreatedAt,_tmpRevision,_tmpStateJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most the 100 newest events of one session, newest first, with rowid breaking ties
   * on timestamp. A session with 150 events yields its latest 100, and an unknown sessionId yields
   * an empty list.
   */
  public override suspend fun events(sessionId: String): List<EventEntity> {
    val _sql: String = "SELECT * FROM trade_events WHERE sessionId = ? ORDER BY timestamp DESC, rowid DESC LIMIT 100"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _result: MutableList<EventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpDetail: String
          _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          _item = EventEntity(_tmpId,_tmpSessionId,_tmpTimestamp,_tmpAction,_tmpDetail)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of a session's trades, newest closedAt first. With limit 20 and offset 40,
   * rows 41 to 60 of that order are returned. In SQLite a negative limit removes the cap.
   */
  public override suspend fun trades(
    sessionId: String,
    limit: Int,
    offset: Int,
  ): List<TradeRecordEntity> {
    val _sql: String = "SELECT * FROM trade_records WHERE sessionId = ? ORDER BY closedAt DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // The three placeholders are filled in the order they appear in the SQL: the session id,
        // then the limit, then the offset.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfStrategyId: Int = getColumnIndexOrThrow(_stmt, "strategyId")
        val _columnIndexOfStrategyVersion: Int = getColumnIndexOrThrow(_stmt, "strategyVersion")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfClosedAt: Int = getColumnIndexOrThrow(_stmt, "closedAt")
        val _columnIndexOfTradeJson: Int = getColumnIndexOrThrow(_stmt, "tradeJson")
        val _result: MutableList<TradeRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TradeRecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpStrategyId: String
          _tmpStrategyId = _stmt.getText(_columnIndexOfStrategyId)
          val _tmpStrategyVersion: String
          _tmpStrategyVersion = _stmt.getText(_columnIndexOfStrategyVersion)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpClosedAt: Long
          _tmpClosedAt = _stmt.getLong(_columnIndexOfClosedAt)
          val _tmpTradeJson: String
          _tmpTradeJson = _stmt.getText(_columnIndexOfTradeJson)
          _item = TradeRecordEntity(_tmpId,_tmpSessionId,_tmpSymbol,_tmpStrategyId,_tmpStrategyVersion,_tmpSource,_tmpClosedAt,_tmpTradeJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every equity sample of the session, oldest first by timestamp, with no row cap.
   */
  public override suspend fun equity(sessionId: String): List<EquityEntity> {
    val _sql: String = "SELECT * FROM equity_samples WHERE sessionId = ? ORDER BY timestamp"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfEquity: Int = getColumnIndexOrThrow(_stmt, "equity")
        val _columnIndexOfBalance: Int = getColumnIndexOrThrow(_stmt, "balance")
        val _result: MutableList<EquityEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EquityEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpEquity: String
          _tmpEquity = _stmt.getText(_columnIndexOfEquity)
          val _tmpBalance: String
          _tmpBalance = _stmt.getText(_columnIndexOfBalance)
          _item = EquityEntity(_tmpSessionId,_tmpTimestamp,_tmpEquity,_tmpBalance)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all candles for one source and provider across every symbol and timeframe. The rows
   * are ordered only by openTime, so candles of different series with the same openTime sit next
   * to each other.
   */
  public override suspend fun candles(source: String, provider: String): List<CandleEntity> {
    val _sql: String = "SELECT * FROM candles WHERE source = ? AND provider = ? ORDER BY openTime"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, source)
        _argIndex = 2
        _stmt.bindText(_argIndex, provider)
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfTimeframe: Int = getColumnIndexOrThrow(_stmt, "timeframe")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfOpenTime: Int = getColumnIndexOrThrow(_stmt, "openTime")
        val _columnIndexOfCandleJson: Int = getColumnIndexOrThrow(_stmt, "candleJson")
        val _result: MutableList<CandleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CandleEntity
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpTimeframe: String
          _tmpTimeframe = _stmt.getText(_columnIndexOfTimeframe)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpProvider: String
          _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          val _tmpOpenTime: Long
          _tmpOpenTime = _stmt.getLong(_columnIndexOfOpenTime)
          val _tmpCandleJson: String
          _tmpCandleJson = _stmt.getText(_columnIndexOfCandleJson)
          _item = CandleEntity(_tmpSymbol,_tmpTimeframe,_tmpSource,_tmpProvider,_tmpOpenTime,_tmpCandleJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the 500 newest candles of one series, matched on symbol, timeframe, source and
   * provider, and deletes the rest. A series holding 620 candles loses its 120 oldest. One holding
   * 500 or fewer loses nothing.
   */
  public override suspend fun trimCandles(
    symbol: String,
    timeframe: String,
    source: String,
    provider: String,
  ) {
    // The subquery picks the 500 largest openTime values of the same series. The outer DELETE
    // removes the rows of that series whose openTime is not among them.
    val _sql: String = "DELETE FROM candles WHERE symbol = ? AND timeframe = ? AND source = ? AND provider = ? AND openTime NOT IN (SELECT openTime FROM candles WHERE symbol = ? AND timeframe = ? AND source = ? AND provider = ? ORDER BY openTime DESC LIMIT 500)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, symbol)
        _argIndex = 2
        _stmt.bindText(_argIndex, timeframe)
        _argIndex = 3
        _stmt.bindText(_argIndex, source)
        _argIndex = 4
        _stmt.bindText(_argIndex, provider)
        // Placeholders 5 to 8 repeat the values of 1 to 4 because the subquery filters the same
        // series. Positional parameters cannot be reused, so each value is bound twice.
        _argIndex = 5
        _stmt.bindText(_argIndex, symbol)
        _argIndex = 6
        _stmt.bindText(_argIndex, timeframe)
        _argIndex = 7
        _stmt.bindText(_argIndex, source)
        _argIndex = 8
        _stmt.bindText(_argIndex, provider)
        // A single step runs the DELETE. It produces no result rows, so nothing is read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compare-and-set on a session's revision. The new JSON and revision are written only if the row
   * with this id still holds the expected revision. For example, with the stored revision at 7, a
   * call with expected 7 and next 8 returns 1. A second call that also expects 7 then returns 0
   * and changes nothing. An unknown id also returns 0.
   */
  public override suspend fun compareAndSet(
    id: String,
    expected: Long,
    next: Long,
    json: String,
  ): Int {
    val _sql: String = "UPDATE simulation_sessions SET stateJson = ?, revision = ? WHERE id = ? AND revision = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The SET values are bound first, as parameters 1 and 2, and the WHERE values after them,
        // as 3 and 4. This matches the order of the placeholders in the UPDATE.
        _stmt.bindText(_argIndex, json)
        _argIndex = 2
        _stmt.bindLong(_argIndex, next)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _argIndex = 4
        _stmt.bindLong(_argIndex, expected)
        _stmt.step()
        // Reads the change count of the UPDATE just run on this connection inside the same
        // transaction. The result is the method's return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty: every column here is bound directly as text or integer, so no type
   * converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
