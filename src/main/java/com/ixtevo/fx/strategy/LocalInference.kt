/*
 * Single-method interface mapping a strategy context to named numeric features.
 */
package com.ixtevo.fx.strategy

fun interface LocalInference {
    fun features(context: StrategyContext): Map<String, Double>
}
