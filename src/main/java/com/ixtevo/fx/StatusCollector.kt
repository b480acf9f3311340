/*
 * Copies each emitted connection status into the engine's shared mutable state.
 */
package com.ixtevo.fx

import com.ixtevo.fx.market.ConnectionStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StatusCollector(private val engine: TradingEngine) : FlowCollector<ConnectionStatus> {
    /**
     * update applies the copy atomically and leaves every other state field as it was.
     */
    override suspend fun emit(value: ConnectionStatus) = engine.mutable.update { it.copy(connection = value) }
}
