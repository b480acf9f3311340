/*
 * Currency pair whose metadata defaults from exact decimal strings and is validated when
 * constructed.
 */
package com.ixtevo.fx.common

import java.math.BigDecimal

/** FX currency pair with its trading metadata. */
data class ForexSymbol(
    val base: String,
    val quote: String,
    val pip: BigDecimal = "0.0001".decimal(),
    val contractSize: BigDecimal = "100000".decimal(),
    val lotStep: BigDecimal = "0.01".decimal(),
    val minimumLot: BigDecimal = "0.01".decimal(),
    val maximumLot: BigDecimal = "100".decimal(),
) {
    init {
        // Codes must be three uppercase letters and must differ, so EUR/EUR throws.
        require(base.matches(Regex("[A-Z]{3}")) && quote.matches(Regex("[A-Z]{3}")) && base != quote)
        require(pip > ZERO && contractSize > ZERO && lotStep > ZERO && minimumLot > ZERO && maximumLot >= minimumLot)
    }
    /**
     * Built on each access, e.g. EUR and USD give EUR/USD.
     */
    val code: String get() = "$base/$quote"
}
