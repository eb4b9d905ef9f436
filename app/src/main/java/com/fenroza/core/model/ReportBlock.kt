/*
 * Models the closed set of parsed report body blocks, so a when over them can be exhaustive;
 * Divider holds no data and is a single object.
 */
package com.fenroza.core.model

/**
 * 解析后的报告正文 block。
 */
sealed interface ReportBlock {
    data class Heading(val text: String, val level: Int) : ReportBlock
    data class Paragraph(val text: String) : ReportBlock
    data class Quote(val text: String) : ReportBlock
    data class Bullet(val text: String) : ReportBlock
    data class TableRow(val cells: List<String>, val isHeader: Boolean) : ReportBlock
    data class Truncated(val text: String) : ReportBlock
    data object Divider : ReportBlock
}
