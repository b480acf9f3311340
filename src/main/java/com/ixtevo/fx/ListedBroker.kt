/*
 * Immutable record of a broker's id, name, setup URL and search hint.
 */
package com.ixtevo.fx

data class ListedBroker(
    val id: String,
    val name: String,
    val setupUrl: String,
    val searchHint: String,
)
