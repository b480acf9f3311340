/*
 * The four states a broker command can hold, including UNKNOWN.
 */
package com.ixtevo.fx.trading

enum class CommandState { PENDING, CONFIRMED, REJECTED, UNKNOWN }
