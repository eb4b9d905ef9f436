package com.fenroza.core.model

/** 书摘趋势：按天的数据以及笔记 / 书摘总数。 */
data class ExcerptTrend(
    val days: List<ExcerptDay> = emptyList(),
    val noteTotal: Int = 0,
    val highlightTotal: Int = 0,
)
