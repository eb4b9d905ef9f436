package com.fenroza.core.model

import kotlinx.serialization.Serializable

/** 知识星图数据：节点与连线（link 的 source / target 为节点 id）。 */
@Serializable
data class KnowledgeGraphData(
    val nodes: List<KnowledgeNode> = emptyList(),
    val links: List<KnowledgeLink> = emptyList(),
)
