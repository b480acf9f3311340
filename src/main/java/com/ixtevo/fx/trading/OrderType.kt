/*
 * Five order kinds: market, plus buy and sell variants of limit and stop.
 */
package com.ixtevo.fx.trading

enum class OrderType {
    MARKET,
    BUY_LIMIT,
    SELL_LIMIT,
    BUY_STOP,
    SELL_STOP,
}
