package com.fenroza.core.model

import kotlinx.serialization.Serializable

/** 连接结构 */
@Serializable
data class KnowledgeLink(
    val source: Long = 0,
    val target: Long = 0,
    val type: String = "",
    val strength: Double = 1.0,
)
