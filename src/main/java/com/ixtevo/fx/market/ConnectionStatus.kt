/*
 * Enumerates the states a market data provider reports through its status flow.
 */
package com.ixtevo.fx.market

enum class ConnectionStatus { OFFLINE, CONNECTING, CONNECTED, STALE, ERROR }
