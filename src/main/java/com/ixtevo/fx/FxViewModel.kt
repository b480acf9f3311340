package com.ixtevo.fx

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.room.Room
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.database.TradingDatabase
import com.ixtevo.fx.database.TradingRepository
import com.ixtevo.fx.trading.OrderType

/** Builds storage and the engine once per screen and hands the engine's state and calls to it. */
class FxViewModel(application: Application) : AndroidViewModel(application) {
    private val database = Room.databaseBuilder(application, TradingDatabase::class.java, "ixtevo-fx.db")
        .addMigrations(TradingDatabase.MIGRATION_1_2).build()
    private val engine = TradingEngine(application, TradingRepository(database))
    val state = engine.state
    val symbols get() = engine.symbols

    fun createAccount(balance: String = "10000") = engine.createAccount(balance)
    fun toggleFeed() = engine.toggleFeed()
    fun place(symbol: ForexSymbol, side: Side, lots: String, stop: String, target: String, type: OrderType, trigger: String) =
        engine.place(symbol, side, lots, stop, target, type, trigger)
    fun close(id: String, volume: String?) = engine.close(id, volume)
    fun cancel(id: String) = engine.cancel(id)
    fun modify(id: String, stop: String, target: String) = engine.modify(id, stop, target)
    fun runResearch() = engine.runResearch()
    fun setAuto(enabled: Boolean) = engine.setAuto(enabled)
    fun checkModelUpdate() = engine.checkModelUpdate()
    fun activateModel() = engine.activateModel()
    fun rollbackModel() = engine.rollbackModel()
    fun message(value: String) = engine.message(value)
    fun metrics(state: FxUiState) = engine.metrics(state)

    override fun onCleared() {
        engine.stopMonitoring()
        database.close()
    }
}
