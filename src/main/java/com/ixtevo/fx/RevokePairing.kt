package com.ixtevo.fx

// Revoke the pairing on the broker.
fun revokePairing(connection: Mt4DemoConnection, current: DemoPairing) = connection.revoke(current)
