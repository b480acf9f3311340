/*
 * Pairs the connection with the broker currently held in state.
 */
package com.ixtevo.fx

import androidx.compose.runtime.MutableState

fun createPairing(connection: Mt4DemoConnection, brokerState: MutableState<ListedBroker>): DemoPairing = connection.create(brokerState.value.id)
