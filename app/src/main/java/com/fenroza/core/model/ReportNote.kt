package com.fenroza.core.model

/**
 * 报告笔记: 标题 · 标签 · 正文块。
 */
data class ReportNote(
    val title: String = "",
    /** 笔记标签文字 */
    val badge: String = "",
    val badgeKind: ReportBadgeKind = ReportBadgeKind.PLAIN,
    val blocks: List<ReportBlock> = emptyList(),
)
