/*
 * Scores H1 candles with a three-class linear softmax model whose parameters are checked on
 * construction. infer rejects short or mixed-timeframe input, gets features from FeatureExtractor,
 * runs predict and labels the top score.
 */
package com.ixtevo.fx.intelligence

import com.google.gson.Gson
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.Timeframe
import kotlin.math.exp

class OfflineModel(val parameters: ModelParameters) {
    init {
        require(parameters.id == "direction-h1" && parameters.timeframe == "H1")
        require(parameters.features == FeatureExtractor.names && parameters.classes == listOf("DOWN", "FLAT", "UP"))
        require(parameters.mean.size == 8 && parameters.scale.size == 8 && parameters.weights.size == 9)
        // A positive scale and a bounded temperature keep the divisions in predict finite.
        require(parameters.mean.all { it.isFinite() } && parameters.scale.all { it.isFinite() && it > 0.0 } && parameters.weights.all { it.size == 3 && it.all(Double::isFinite) } && parameters.temperature.isFinite() && parameters.temperature in 0.1..10.0)
    }
    fun infer(candles: List<Candle>): ModelOpinion? {
        if (candles.size < 60 || candles.any { it.timeframe != Timeframe.H1 }) return null
        val features = FeatureExtractor.extract(candles) ?: return null
        val values = predict(features)
        val label = parameters.classes[values.indices.maxBy { values[it] }]
        return ModelOpinion(label, values, parameters.version, "Local H1 direction model; four-hour horizon. Class scores are not trade win probabilities.")
    }
    fun predict(features: List<Double>): List<Double> {
        require(features.size == 8 && features.all(Double::isFinite))
        // Each feature is standardized and clipped to ±10, then a bias input of 1.0 is appended to
        // match the nine weight rows. For example, value 3 with mean 1 and scale 0.5 gives 4.0.
        val normalized = features.mapIndexed { index, value -> ((value - parameters.mean[index]) / parameters.scale[index]).coerceIn(-10.0, 10.0) } + 1.0
        val logits = (0..2).map { label -> normalized.indices.sumOf { normalized[it] * parameters.weights[it][label] } / parameters.temperature }
        val maximum = logits.max()
        // Subtracting the largest logit keeps each exponent at most 1, which avoids overflow
        // without changing the probabilities.
        val exponents = logits.map { exp(it - maximum) }
        return exponents.map { it / exponents.sum() }
    }
    companion object { fun fromJson(json: String): OfflineModel = OfflineModel(Gson().fromJson(json, ModelParameters::class.java)) }
}
