/*
 * Immutable record for one named node carrying its type, domains, numeric scores and summary.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any field.
 */
@Serializable
data class KnowledgeNode(
    val id: Long = 0,
    val name: String = "",
    val type: String = "Concept",
    val domains: List<String> = emptyList(),
    val importance: Double = 0.0,
    val weight: Double = 0.0,
    val degree: Int = 0,
    val summary: String = "",
)
