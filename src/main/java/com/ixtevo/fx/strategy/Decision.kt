/*
 * Strategy outcomes; ConsensusEngine counts only BUY and SELL as votes.
 */
package com.ixtevo.fx.strategy

enum class Decision { BUY, SELL, WATCH, WAIT, NO_TRADE }
