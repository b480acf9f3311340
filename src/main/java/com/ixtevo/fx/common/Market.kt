package com.ixtevo.fx.common

import java.math.BigDecimal
import java.math.RoundingMode

val ZERO: BigDecimal = BigDecimal.ZERO

/** Decimal constructor that never crosses the double boundary. */
fun String.decimal(): BigDecimal = BigDecimal(this)

/**
 * Twelve places with half-even rounding: 1 divided by 3 gives 0.333333333333.
 */
fun BigDecimal.dividedBy(other: BigDecimal): BigDecimal =
    divide(other, 12, RoundingMode.HALF_EVEN)

/** Function form of [String.decimal]. */
@JvmName("decimalOf")
fun decimal(value: String): BigDecimal = value.decimal()

/** Function form of [BigDecimal.dividedBy]. */
@JvmName("dividedByOf")
fun dividedBy(value: BigDecimal, other: BigDecimal): BigDecimal = value.dividedBy(other)
