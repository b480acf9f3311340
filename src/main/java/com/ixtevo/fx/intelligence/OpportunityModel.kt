/*
 * Scores a forex opportunity with a logistic model over each feature and its square, using
 * coefficients parsed from JSON. fromJson builds parameters through Gson, and the constructor
 * rejects any set whose sizes, ranges or bins don't fit. analyze extracts a feature snapshot from
 * the candles and rejects history that mixes symbols. It withholds the estimate when a feature
 * lies more than six scales from its mean, and otherwise calls predict and looks up the matching
 * calibration bin.
 */
package com.ixtevo.fx.intelligence

import com.google.gson.Gson
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import kotlin.math.abs
import kotlin.math.exp

class OpportunityModel(val parameters: OpportunityParameters) {
    init {
        // The feature names must match OpportunityFeatures.names exactly and in order, so each
        // mean, scale and weight index lines up with the extracted value at that index.
        require(parameters.id == "opportunity-h1" && parameters.features == OpportunityFeatures.names)
        val n = OpportunityFeatures.names.size
        // Weights hold one linear weight per feature, then one squared weight per feature, then
        // the bias, so there are 2n+1 of them.
        require(
            parameters.mean.size == n &&
                parameters.scale.size == n &&
                parameters.weights.size == n * 2 + 1,
        )
        require(parameters.mean.all { it.isFinite() })
        require(parameters.scale.all { it.isFinite() && it > 0 })
        require(parameters.weights.all { it.isFinite() })
        require(parameters.temperature.isFinite() && parameters.temperature in 0.1..10.0)
        require(parameters.threshold in 0.0..1.0)
        require(parameters.baselineWinRate in 0.0..1.0)
        require(parameters.selectedWinRate in 0.0..1.0 && parameters.selectedTrades >= 0)
        require(
            parameters.calibrationBins.all {
                it.lower in 0.0..1.0 && it.upper in 0.0..1.0 && it.lower < it.upper &&
                    it.count >= 0 && (it.observedWinRate == null || it.observedWinRate in 0.0..1.0)
            },
        )
    }

    fun predict(values: List<Double>): Double {
        require(values.size == parameters.mean.size)
        require(values.all { it.isFinite() })
        // Each z-score is clamped to ±6; for example, a value of 12 with mean 4 and scale 1 gives
        // 8, which becomes 6.
        val standardized = values.mapIndexed { index, value ->
            ((value - parameters.mean[index]) / parameters.scale[index]).coerceIn(-6.0, 6.0)
        }
        // Linear terms, squared terms, then the bias term
        val terms = standardized + standardized.map { it * it } + 1.0
        val logit = terms.indices.sumOf { terms[it] * parameters.weights[it] }
        // Temperature scales the logit before the sigmoid, and the ±35 clamp keeps exp finite; a
        // logit of 2 with temperature 2 gives 1/(1+e^-1) ≈ 0.731.
        return 1.0 / (1.0 + exp(-(logit / parameters.temperature).coerceIn(-35.0, 35.0)))
    }

    fun analyze(symbol: ForexSymbol, candles: List<Candle>, asOf: Long): Opportunity {
        val snapshot = OpportunityFeatures.extract(candles, asOf)
            ?: return Opportunity(
                symbol = symbol,
                setup = null,
                estimate = null,
                calibration = null,
                inDistribution = false,
                explanation = "Need 120 completed H1 bars, including 12 uninterrupted recent hours",
            )
        // This check runs after extraction, so missing history is reported ahead of a symbol
        // mismatch.
        if (candles.any { it.symbol != symbol }) {
            return Opportunity(
                symbol = symbol,
                setup = null,
                estimate = null,
                calibration = null,
                inDistribution = false,
                explanation = "Mixed market history rejected",
            )
        }
        // The bound matches the clamp in predict, so a supported snapshot is never clamped there.
        val supported = snapshot.values.indices.all {
            abs((snapshot.values[it] - parameters.mean[it]) / parameters.scale[it]) <= 6.0
        }
        val probability = if (supported) predict(snapshot.values) else null
        val calibration = probability?.let { value ->
            parameters.calibrationBins.firstOrNull { value >= it.lower && (value < it.upper || it.upper == 1.0) }
        }
        val explanation = if (supported) {
            "12-hour simulated profitable-exit estimate; not a live win probability"
        } else {
            "Outside the training range; estimate withheld"
        }
        return Opportunity(
            symbol = symbol,
            setup = snapshot,
            estimate = probability,
            calibration = calibration,
            inDistribution = supported,
            explanation = explanation,
            selectedByModel = probability != null && probability >= parameters.threshold,
        )
    }

    companion object {
        fun fromJson(json: String): OpportunityModel =
            OpportunityModel(Gson().fromJson(json, OpportunityParameters::class.java))
    }
}
