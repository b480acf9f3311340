/*
 * Bundles the final account, the total candle count including warm-up, and rejected opens.
 */
package com.ixtevo.fx.backtest

import com.ixtevo.fx.trading.BrokerState

data class ReplayResult(val account: BrokerState, val bars: Int, val rejected: Int)
