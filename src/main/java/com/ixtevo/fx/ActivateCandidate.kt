/*
 * Hands the chosen model candidate to the engine's model store for activation.
 */
package com.ixtevo.fx

suspend fun TradingEngine.activateCandidate(next: ModelStore.Candidate) {
    modelStore.activate(next)
}
