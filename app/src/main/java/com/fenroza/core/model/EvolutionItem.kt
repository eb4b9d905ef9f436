/*
 * Serializable named item whose missing keys decode to defaults, with type falling back to
 * Concept.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EvolutionItem(
    val name: String = "",
    val type: String = "Concept",
    val summary: String = "",
)
