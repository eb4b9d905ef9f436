/*
 * Serializable summary of a period string, a new-node count and an EvolutionItem list, all
 * defaulted.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecentEvolution(
    val period: String = "",
    @SerialName("new_nodes") val newNodes: Int = 0,
    val insights: List<EvolutionItem> = emptyList(),
)
