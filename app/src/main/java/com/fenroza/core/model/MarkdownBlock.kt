/*
 * Block kinds produced by parseMarkdown. Bulleted and numbered items share Bullet and differ only
 * in the marker string, and Divider carries no data.
 */
package com.fenroza.core.model

/** parseMarkdown 解析出的块。 */
sealed interface MarkdownBlock {
    data class Paragraph(val spans: List<MarkdownSpan>) : MarkdownBlock
    data class Heading(val level: Int, val spans: List<MarkdownSpan>) : MarkdownBlock
    data class Bullet(val marker: String, val spans: List<MarkdownSpan>) : MarkdownBlock
    data class Quote(val spans: List<MarkdownSpan>) : MarkdownBlock
    data class Code(val code: String) : MarkdownBlock
    data object Divider : MarkdownBlock
}
