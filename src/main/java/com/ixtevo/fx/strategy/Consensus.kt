/*
 * Result of combining strategy signals: direction, averaged score and pooled reasons.
 */
package com.ixtevo.fx.strategy

data class Consensus(val decision: Decision, val score: Int, val reasons: List<String>)
