/*
 * Two values that separate demo broker accounts from live ones.
 */
package com.ixtevo.fx.trading

enum class BrokerEnvironment { DEMO, LIVE }
