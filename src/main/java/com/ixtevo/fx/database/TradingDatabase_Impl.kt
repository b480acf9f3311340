/*
 * Supplies the concrete database class Room uses at run time: it creates the version 2 schema,
 * checks an opened file against that schema and hands out one lazily built data access object. A
 * fresh file gets createAllTables; an older file goes through the registered migrations, bracketed
 * by onPreMigrate and onPostMigrate, after which onValidateSchema compares every table with its
 * expected shape. onOpen then turns on foreign key enforcement and starts change tracking. The six
 * table names recur in the create statements, the drop list, the validator, the invalidation
 * tracker and clearAllTables, so adding or renaming a table means editing each of these places.
 */
package com.ixtevo.fx.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class TradingDatabase_Impl : TradingDatabase() {
  /**
   * Built on first call to tradingDao and reused after that, so every caller of this database
   * instance shares one TradingDao_Impl.
   */
  private val _tradingDao: Lazy<TradingDao> = lazy {
    TradingDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 2 must equal the version in the @Database annotation. The first string is the identity
    // hash that createAllTables stores in room_master_table, and Room compares it with the stored
    // value when a file is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "52a26c895305c92fa742bbdfe0861ac0", "eb0f26101947cffcd5130e5cb2b51c17") {
      // Runs only for a file with no schema yet. Each statement mirrors one entity, and the same
      // columns, keys and indexes are rebuilt in onValidateSchema, so a change here needs the
      // matching change there.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `simulation_sessions` (`id` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `stateJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_simulation_sessions_createdAt` ON `simulation_sessions` (`createdAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trade_events` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `action` TEXT NOT NULL, `detail` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `simulation_sessions`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trade_events_sessionId_timestamp` ON `trade_events` (`sessionId`, `timestamp`)")
        // A candle is keyed by the full five-column tuple, so two rows may share an openTime if
        // symbol, timeframe, source or provider differ.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `candles` (`symbol` TEXT NOT NULL, `timeframe` TEXT NOT NULL, `source` TEXT NOT NULL, `provider` TEXT NOT NULL, `openTime` INTEGER NOT NULL, `candleJson` TEXT NOT NULL, PRIMARY KEY(`symbol`, `timeframe`, `source`, `provider`, `openTime`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trade_records` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `symbol` TEXT NOT NULL, `strategyId` TEXT NOT NULL, `strategyVersion` TEXT NOT NULL, `source` TEXT NOT NULL, `closedAt` INTEGER NOT NULL, `tradeJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trade_records_sessionId_closedAt` ON `trade_records` (`sessionId`, `closedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_trade_records_strategyId_strategyVersion` ON `trade_records` (`strategyId`, `strategyVersion`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `decision_records` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `symbol` TEXT NOT NULL, `timeframe` TEXT NOT NULL, `decision` TEXT NOT NULL, `setupScore` INTEGER NOT NULL, `detailJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_decision_records_sessionId_timestamp` ON `decision_records` (`sessionId`, `timestamp`)")
        // Keyed by session and timestamp, so a second sample for the same session at the same
        // timestamp collides with the first instead of adding a row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `equity_samples` (`sessionId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `equity` TEXT NOT NULL, `balance` TEXT NOT NULL, PRIMARY KEY(`sessionId`, `timestamp`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row at the fixed id, holding the same hash string
        // passed to the delegate constructor above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52a26c895305c92fa742bbdfe0861ac0')")
      }

      // Drops the six entity tables and leaves room_master_table in place. The list must cover
      // every table that createAllTables makes, or a rebuild would leave the old table behind and
      // CREATE TABLE IF NOT EXISTS would keep its stale shape.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `simulation_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `trade_events`")
        connection.execSQL("DROP TABLE IF EXISTS `candles`")
        connection.execSQL("DROP TABLE IF EXISTS `trade_records`")
        connection.execSQL("DROP TABLE IF EXISTS `decision_records`")
        connection.execSQL("DROP TABLE IF EXISTS `equity_samples`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Registers the connection with the tracker built in createInvalidationTracker, so later
        // writes to the listed tables can be reported to observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration so that triggers kept for full-text search tables are removed
        // before tables change; no table here is a full-text table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn, reads the actual one from the file
      // and returns a failure for the first table that differs. Success is returned only after all
      // six match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSimulationSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, position in the primary key (0 when
        // the column is not part of it), default value and origin. id is the whole key here, so
        // its position is 1.
        _columnsSimulationSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSimulationSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSimulationSessions.put("revision", TableInfo.Column("revision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSimulationSessions.put("stateJson", TableInfo.Column("stateJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSimulationSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSimulationSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the name, the unique flag, the columns and their sort orders. The
        // name must equal the one used in CREATE INDEX, since the comparison includes index names.
        _indicesSimulationSessions.add(TableInfo.Index("index_simulation_sessions_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        val _infoSimulationSessions: TableInfo = TableInfo("simulation_sessions",
            _columnsSimulationSessions, _foreignKeysSimulationSessions, _indicesSimulationSessions)
        // Reads the columns, foreign keys and indexes the file really has for this table, to be
        // compared with the expected shape built above.
        val _existingSimulationSessions: TableInfo = read(connection, "simulation_sessions")
        // On a mismatch the message prints the expected and the found shapes one after the other,
        // so a difference in type, nullability, key position or index shows up directly in the
        // error text.
        if (!_infoSimulationSessions.equals(_existingSimulationSessions)) {
          return ValidationResult(false, """
              |simulation_sessions(com.ixtevo.fx.database.SessionEntity).
              | Expected:
              |""".trimMargin() + _infoSimulationSessions + """
              |
              | Found:
              |""".trimMargin() + _existingSimulationSessions)
        }
        val _columnsTradeEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTradeEvents.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeEvents.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeEvents.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeEvents.put("detail", TableInfo.Column("detail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTradeEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are the referenced table, the delete action, the update action, the local
        // columns and the referenced columns, matching ON DELETE RESTRICT ON UPDATE NO ACTION in
        // the create statement.
        _foreignKeysTradeEvents.add(TableInfo.ForeignKey("simulation_sessions", "RESTRICT",
            "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesTradeEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTradeEvents.add(TableInfo.Index("index_trade_events_sessionId_timestamp", false,
            listOf("sessionId", "timestamp"), listOf("ASC", "ASC")))
        val _infoTradeEvents: TableInfo = TableInfo("trade_events", _columnsTradeEvents,
            _foreignKeysTradeEvents, _indicesTradeEvents)
        val _existingTradeEvents: TableInfo = read(connection, "trade_events")
        if (!_infoTradeEvents.equals(_existingTradeEvents)) {
          return ValidationResult(false, """
              |trade_events(com.ixtevo.fx.database.EventEntity).
              | Expected:
              |""".trimMargin() + _infoTradeEvents + """
              |
              | Found:
              |""".trimMargin() + _existingTradeEvents)
        }
        // For a composite key the positions follow the PRIMARY KEY clause: symbol is 1, timeframe
        // 2, source 3, provider 4 and openTime 5, while candleJson, outside the key, is 0.
        // Reordering the key in the create statement without renumbering these fails validation.
        val _columnsCandles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCandles.put("symbol", TableInfo.Column("symbol", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCandles.put("timeframe", TableInfo.Column("timeframe", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCandles.put("source", TableInfo.Column("source", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCandles.put("provider", TableInfo.Column("provider", "TEXT", true, 4, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCandles.put("openTime", TableInfo.Column("openTime", "INTEGER", true, 5, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCandles.put("candleJson", TableInfo.Column("candleJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // candles has no foreign keys and no secondary index, so both sets stay empty and an
        // existing file must also have none.
        val _foreignKeysCandles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCandles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCandles: TableInfo = TableInfo("candles", _columnsCandles, _foreignKeysCandles,
            _indicesCandles)
        val _existingCandles: TableInfo = read(connection, "candles")
        if (!_infoCandles.equals(_existingCandles)) {
          return ValidationResult(false, """
              |candles(com.ixtevo.fx.database.CandleEntity).
              | Expected:
              |""".trimMargin() + _infoCandles + """
              |
              | Found:
              |""".trimMargin() + _existingCandles)
        }
        // These expectations must also match the table that MIGRATION_1_2 creates, since a
        // migrated file is checked against them.
        val _columnsTradeRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTradeRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("strategyId", TableInfo.Column("strategyId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("strategyVersion", TableInfo.Column("strategyVersion", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("source", TableInfo.Column("source", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("closedAt", TableInfo.Column("closedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTradeRecords.put("tradeJson", TableInfo.Column("tradeJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // trade_records is matched by sessionId but has no foreign key to simulation_sessions, so
        // this set stays empty and its rows are not blocked by, or tied to, session deletes.
        val _foreignKeysTradeRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTradeRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTradeRecords.add(TableInfo.Index("index_trade_records_sessionId_closedAt", false,
            listOf("sessionId", "closedAt"), listOf("ASC", "ASC")))
        _indicesTradeRecords.add(TableInfo.Index("index_trade_records_strategyId_strategyVersion",
            false, listOf("strategyId", "strategyVersion"), listOf("ASC", "ASC")))
        val _infoTradeRecords: TableInfo = TableInfo("trade_records", _columnsTradeRecords,
            _foreignKeysTradeRecords, _indicesTradeRecords)
        val _existingTradeRecords: TableInfo = read(connection, "trade_records")
        if (!_infoTradeRecords.equals(_existingTradeRecords)) {
          return ValidationResult(false, """
              |trade_records(com.ixtevo.fx.database.TradeRecordEntity).
              | Expected:
              |""".trimMargin() + _infoTradeRecords + """
              |
              | Found:
              |""".trimMargin() + _existingTradeRecords)
        }
        val _columnsDecisionRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDecisionRecords.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("symbol", TableInfo.Column("symbol", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("timeframe", TableInfo.Column("timeframe", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("decision", TableInfo.Column("decision", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("setupScore", TableInfo.Column("setupScore", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisionRecords.put("detailJson", TableInfo.Column("detailJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDecisionRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDecisionRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDecisionRecords.add(TableInfo.Index("index_decision_records_sessionId_timestamp",
            false, listOf("sessionId", "timestamp"), listOf("ASC", "ASC")))
        val _infoDecisionRecords: TableInfo = TableInfo("decision_records",
            _columnsDecisionRecords, _foreignKeysDecisionRecords, _indicesDecisionRecords)
        val _existingDecisionRecords: TableInfo = read(connection, "decision_records")
        if (!_infoDecisionRecords.equals(_existingDecisionRecords)) {
          return ValidationResult(false, """
              |decision_records(com.ixtevo.fx.database.DecisionEntity).
              | Expected:
              |""".trimMargin() + _infoDecisionRecords + """
              |
              | Found:
              |""".trimMargin() + _existingDecisionRecords)
        }
        val _columnsEquitySamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 follow PRIMARY KEY(sessionId, timestamp), both here and in the
        // migration step.
        _columnsEquitySamples.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEquitySamples.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEquitySamples.put("equity", TableInfo.Column("equity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsEquitySamples.put("balance", TableInfo.Column("balance", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEquitySamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEquitySamples: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEquitySamples: TableInfo = TableInfo("equity_samples", _columnsEquitySamples,
            _foreignKeysEquitySamples, _indicesEquitySamples)
        val _existingEquitySamples: TableInfo = read(connection, "equity_samples")
        if (!_infoEquitySamples.equals(_existingEquitySamples)) {
          return ValidationResult(false, """
              |equity_samples(com.ixtevo.fx.database.EquityEntity).
              | Expected:
              |""".trimMargin() + _infoEquitySamples + """
              |
              | Found:
              |""".trimMargin() + _existingEquitySamples)
        }
        // Reached only when all six tables equal their expected shapes, so the file is accepted
        // without changes.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tracks writes to the six listed tables. There are no shadow tables or views, so both maps stay
   * empty. A table left out of this list would not notify observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "simulation_sessions",
        "trade_events", "candles", "trade_records", "decision_records", "equity_samples")
  }

  /**
   * Empties every table's rows but keeps the schema. trade_events is listed before
   * simulation_sessions, the table it references, and the true argument tells the clear that
   * foreign keys are present.
   */
  public override fun clearAllTables() {
    super.performClear(true, "trade_events", "simulation_sessions", "candles", "trade_records",
        "decision_records", "equity_samples")
  }

  /**
   * Maps the data access object type to the converter classes its implementation reports it needs,
   * so Room can check they were supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TradingDao::class, TradingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic migrations are declared, so this set is empty and createAutoMigrations below
   * returns an empty list; version changes rely on hand-written steps such as MIGRATION_1_2.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared instance held by the lazy field, building it on the first call.
   */
  public override fun tradingDao(): TradingDao = _tradingDao.value
}
