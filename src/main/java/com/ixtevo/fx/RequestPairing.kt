package com.ixtevo.fx

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Run the pairing request off the main thread and deliver the result back through the state holders.
suspend fun requestPairing(
    connection: Mt4DemoConnection,
    brokerDelegate: MutableState<ListedBroker>,
    pairingDelegate: MutableState<DemoPairing?>,
    errorDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
) {
    try {
        val paired = withContext(Dispatchers.IO) { createPairing(connection, brokerDelegate) }
        pairingDelegate.value = paired
        errorDelegate.value = null
    } catch (e: Exception) {
        // A failed request leaves any earlier pairing in place; the fallback covers exceptions
        // without a message.
        errorDelegate.value = e.message ?: "Pairing failed"
    } finally {
        // Cleared on success and on failure alike.
        busyDelegate.value = false
    }
}
