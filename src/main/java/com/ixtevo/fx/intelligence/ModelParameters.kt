/*
 * Holds a model's feature and class names, per-feature mean and scale, a weight matrix,
 * temperature and test accuracy figures.
 */
package com.ixtevo.fx.intelligence

data class ModelParameters(
    val id: String,
    val version: String,
    val timeframe: String,
    val features: List<String>,
    val classes: List<String>,
    val mean: List<Double>,
    val scale: List<Double>,
    val weights: List<List<Double>>,
    val temperature: Double,
    val trainingEnd: String,
    val testAccuracy: Double,
    val baselineAccuracy: Double,
    val testObservations: Int,
)
