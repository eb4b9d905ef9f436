/*
 * A serializable summary holding a mindset string, tags, and node and link counts.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes, to empty or zero values.
 */
@Serializable
data class InsightOverview(
    val mindset: String = "",
    val tags: List<String> = emptyList(),
    @SerialName("node_count") val nodeCount: Int = 0,
    @SerialName("link_count") val linkCount: Int = 0,
)
