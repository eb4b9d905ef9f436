package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 图谱统计数据
 */
@Serializable
data class GraphStats(
    @SerialName("total_nodes") val totalNodes: Int = 0,
    @SerialName("total_links") val totalLinks: Int = 0,
    @SerialName("book_count") val bookCount: Int = 0,
    @SerialName("concept_count") val conceptCount: Int = 0,
    @SerialName("insight_count") val insightCount: Int = 0,
    @SerialName("question_count") val questionCount: Int = 0
)
