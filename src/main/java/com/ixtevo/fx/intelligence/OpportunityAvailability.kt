/*
 * Reports whether an opportunity is eligible, with its label and reasons.
 */
package com.ixtevo.fx.intelligence

data class OpportunityAvailability(
    val eligible: Boolean,
    val label: String,
    val reasons: List<String>
)
