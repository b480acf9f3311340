/*
 * Snapshot of account figures for risk checks, in which quoteToAccount may be null.
 */
package com.ixtevo.fx.risk

import java.math.BigDecimal

data class RiskContext(val equity:BigDecimal,val freeMargin:BigDecimal,val dailyLoss:BigDecimal,val dailyStartingEquity:BigDecimal,val positionCount:Int,val accountCurrency:String,val quoteToAccount:BigDecimal?=null)
