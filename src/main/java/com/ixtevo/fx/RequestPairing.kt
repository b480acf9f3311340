package com.ixtevo.fx

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Run the pairing request off the main thread and deliver the result back through the state holders.
suspend fun requestPairing(
    connection: Mt4DemoConnection,
    brokerState: MutableState<ListedBroker>,
    pairingState: MutableState<DemoPairing?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        val paired = withContext(Dispatchers.IO) { createPairing(connection, brokerState) }
        pairingState.value = paired
        errorState.value = null
    } catch (e: Exception) {
        // A failed request leaves any earlier pairing in place; the fallback covers exceptions
        // without a message.
        errorState.value = e.message ?: "Pairing failed"
    } finally {
        // Cleared on success and on failure alike.
        busyState.value = false
    }
}
