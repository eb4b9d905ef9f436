package com.fenroza.core.model

/** 报告中的结构化单元格数据 */
data class ReportCell(
    val label: String = "",
    val value: String = "",
    val note: String = ""
)
