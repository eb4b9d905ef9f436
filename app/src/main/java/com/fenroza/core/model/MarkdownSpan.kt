package com.fenroza.core.model

/** 行内文本片段及其样式标记。 */
data class MarkdownSpan(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
)
