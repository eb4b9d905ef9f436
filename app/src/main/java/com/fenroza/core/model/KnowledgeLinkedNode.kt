package com.fenroza.core.model

import kotlinx.serialization.Serializable

/** 有关连的节点 */
@Serializable
data class KnowledgeLinkedNode(
    val id: Long = 0,
    val name: String = "",
    val type: String = "Concept",
    val relation: String = "",
    val strength: Double = 0.5,
)
