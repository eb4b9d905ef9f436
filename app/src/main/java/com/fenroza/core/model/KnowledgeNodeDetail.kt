/*
 * Holds one knowledge node's full record for kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key still decodes: absent type becomes
 * "Concept", absent linked_nodes an empty list.
 */
@Serializable
data class KnowledgeNodeDetail(
    val id: Long = 0,
    val name: String = "",
    val type: String = "Concept",
    val domains: List<String> = emptyList(),
    val importance: Double = 0.0,
    val summary: String = "",
    @SerialName("source_path") val sourcePath: String = "",
    @SerialName("linked_nodes") val linkedNodes: List<KnowledgeLinkedNode> = emptyList(),
    @SerialName("created_time") val createdTime: String = "",
    @SerialName("updated_time") val updatedTime: String = "",
)
