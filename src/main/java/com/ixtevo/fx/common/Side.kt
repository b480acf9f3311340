/*
 * The two possible trade directions, BUY and SELL, as an enum.
 */
package com.ixtevo.fx.common

enum class Side { BUY, SELL }
