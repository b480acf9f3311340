/*
 * Sizes a position so a stop-out loses about riskPercent of equity, rounding down to the lot step
 * and returning zero below the minimum lot.
 */
package com.ixtevo.fx.risk

import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.common.dividedBy

import java.math.BigDecimal
import java.math.RoundingMode

object PositionSizing {
    fun lots(equity:BigDecimal,riskPercent:BigDecimal,entry:BigDecimal,stop:BigDecimal,symbol:ForexSymbol,quoteToAccount:BigDecimal,slippage:BigDecimal=ZERO):BigDecimal{
        require(equity>ZERO&&riskPercent>ZERO&&riskPercent<=decimal("100")&&entry>ZERO&&stop>ZERO&&entry!=stop&&quoteToAccount>ZERO&&slippage>=ZERO)
        val riskAmount=equity*dividedBy(riskPercent,decimal("100"))
        // Stop distance plus slippage, in account currency per lot
        val lossPerLot=((entry-stop).abs()+slippage)*symbol.contractSize*quoteToAccount
        // For example, equity 10000 at 1% risks 100; a 0.005 stop on a 100000 contract at rate 1
        // loses 500 per lot, so 0.2 floors to 0.20 with a step of 0.01.
        val raw=dividedBy(riskAmount,lossPerLot).divide(symbol.lotStep,0,RoundingMode.DOWN)*symbol.lotStep
        if(raw<symbol.minimumLot) return ZERO
        return raw.min(symbol.maximumLot)
    }
}
