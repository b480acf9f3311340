/*
 * Returns the candidate produced by the engine's model store fetch, unchanged.
 */
package com.ixtevo.fx

suspend fun TradingEngine.fetchVerifiedCandidate(): ModelStore.Candidate = modelStore.fetch()
