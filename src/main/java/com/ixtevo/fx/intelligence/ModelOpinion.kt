/*
 * Carries a label, per-class distribution, version and explanation from a model.
 */
package com.ixtevo.fx.intelligence

data class ModelOpinion(
    val label: String,
    val distribution: List<Double>,
    val version: String,
    val explanation: String,
)
