/*
 * Holds one requested order, with its symbol, side, lots, stop-loss and take-profit; the defaults
 * describe a manual H1 order with no setup score or signal id.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Regime
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Timeframe

import java.math.BigDecimal

data class OrderIntent(val symbol:ForexSymbol,val side:Side,val lots:BigDecimal,val stopLoss:BigDecimal,val takeProfit:BigDecimal,val strategyId:String="manual",val strategyVersion:String="1.0.0",val setupScore:Int?=null,val timeframe:Timeframe=Timeframe.H1,val regime:Regime=Regime.UNCERTAIN,val entryReason:String="Manual order",val signalId:String?=null)
