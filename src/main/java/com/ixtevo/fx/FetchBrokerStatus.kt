package com.ixtevo.fx

import com.google.gson.JsonObject

// Fetch the broker's status for the connected pairing.
suspend fun fetchBrokerStatus(connection: Mt4DemoConnection, current: DemoPairing): JsonObject = connection.status(current)
