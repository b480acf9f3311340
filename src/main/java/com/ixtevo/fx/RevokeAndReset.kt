package com.ixtevo.fx

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Revoke the pairing on the broker, then drop it locally. We only forget the pairing and its status once
// the broker call succeeds, so a failure leaves them in place and the revoke can be retried.
suspend fun revokeAndReset(
    connection: Mt4DemoConnection,
    current: DemoPairing,
    pairingState: MutableState<DemoPairing?>,
    statusState: MutableState<JsonObject?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) { revokePairing(connection, current) }
        pairingState.value = null
        statusState.value = null
        // Clearing the error drops any message left by an earlier failed attempt.
        errorState.value = null
    } catch (e: Exception) {
        errorState.value = e.message ?: "Could not revoke; retry when online"
    } finally {
        // Busy clears whether or not the revoke succeeded.
        busyState.value = false
    }
}
