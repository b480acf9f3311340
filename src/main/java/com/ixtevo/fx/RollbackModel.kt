/*
 * Takes the model store's rollback entry and returns only its model.
 */
package com.ixtevo.fx

import com.ixtevo.fx.intelligence.OfflineModel

suspend fun TradingEngine.loadRollbackModel(): OfflineModel = modelStore.rollback().model
