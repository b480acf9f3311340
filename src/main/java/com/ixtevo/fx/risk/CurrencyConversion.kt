/*
 * Converts a currency into the account currency from quotes keyed "BASE/QUOTE", trying the direct
 * pair and then the inverted one; ticks with an invalidReason at now are skipped.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.dividedBy

import java.math.BigDecimal

object CurrencyConversion {
    fun rate(currency:String,accountCurrency:String,quotes:Map<String,Tick>,now:Long,liability:Boolean=true):BigDecimal?{
        if(currency==accountCurrency) return BigDecimal.ONE
        val direct=quotes["$currency/$accountCurrency"]?.takeIf{it.invalidReason(now)==null}
        if(direct!=null) return if(liability) direct.ask else direct.bid
        val inverse=quotes["$accountCurrency/$currency"]?.takeIf{it.invalidReason(now)==null}
        // For the inverted pair the rate is a reciprocal, so a bid of 1.25 gives 0.8 when
        // liability is true.
        if(inverse!=null) return dividedBy(BigDecimal.ONE,if(liability)inverse.bid else inverse.ask)
        return null
    }
}
