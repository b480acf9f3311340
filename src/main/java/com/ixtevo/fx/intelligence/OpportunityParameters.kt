/*
 * Holds the fitted coefficients and evaluation statistics that OpportunityModel loads from JSON;
 * the model validates the arrays, temperature, rates and bins but reads none of the other fields.
 */
package com.ixtevo.fx.intelligence

data class OpportunityParameters(
    val id: String,
    val version: String,
    val features: List<String>,
    val mean: List<Double>,
    val scale: List<Double>,
    val weights: List<Double>,
    val temperature: Double,
    val threshold: Double,
    val evidencePassed: Boolean,
    val baselineWinRate: Double,
    val selectedWinRate: Double,
    val selectedTrades: Int,
    val selectedMeanR: Double,
    val upliftLower: Double,
    val upliftUpper: Double,
    val testStart: String,
    val testEnd: String,
    val calibrationBins: List<CalibrationBin>,
)
