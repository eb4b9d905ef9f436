/*
 * A compact Markdown parser for chat replies. Block level: ATX headings (# … ######), "-", "*", "+"
 * bullets, numbered items ("1." or "1)"), "> " quotes (consecutive lines merge), fenced code (```),
 * dividers (---, ***, ___) and paragraphs (consecutive lines merge, separated by blank lines).
 * Inline: **bold**, *italic* and `code`; nesting is not supported.
 */
package com.fenroza.core.model

/**
 * A heading needs one to six hashes followed by whitespace. "####### x" and "#title" fail the
 * match and fall through to paragraph text.
 */
private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
private val BULLET = Regex("^[-*+]\\s+(.*)$")
private val NUMBERED = Regex("^(\\d+)[.)]\\s+(.*)$")
private val QUOTE = Regex("^>\\s?(.*)$")
/**
 * All characters must be the same, with no spaces between them. "- - -" is not a divider, so
 * BULLET matches it as a bullet with text "- -".
 */
private val DIVIDER = Regex("^(-{3,}|\\*{3,}|_{3,})$")
/**
 * "**" is tried before single "*", so "**a**" becomes bold rather than italic. Italic must start
 * with a character that is neither a space nor "*", so "2 * 3 * 4" stays plain. The group order
 * (bold, code, italic) matches the destructuring in parseInline.
 */
private val INLINE = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\*([^*\\s][^*]*?)\\*")

/** Markdown 文本 → 块列表。 */
fun parseMarkdown(text: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val para = mutableListOf<String>()
    val quote = mutableListOf<String>()

    // At most one of para and quote is ever non-empty. Every branch below flushes the other before
    // adding, so each call emits at most one block.
    fun flush() {
        if (para.isNotEmpty()) {
            blocks.add(MarkdownBlock.Paragraph(parseInline(para.joinToString("\n"))))
            para.clear()
        }
        if (quote.isNotEmpty()) {
            blocks.add(MarkdownBlock.Quote(parseInline(quote.joinToString("\n"))))
            quote.clear()
        }
    }

    // CRLF is normalised first because code lines are stored untrimmed and would otherwise keep a
    // trailing \r.
    val lines = text.replace("\r\n", "\n").split('\n')
    var i = 0
    while (i < lines.size) {
        // Trimming lets indented markers still match, but nested list indentation is lost.
        val line = lines[i].trim()
        i++
        if (line.startsWith("```")) {
            flush()
            val code = mutableListOf<String>()
            while (i < lines.size && !lines[i].trim().startsWith("```")) {
                // Code lines keep their original indentation, unlike the other blocks.
                code.add(lines[i])
                i++
            }
            i++ // 跳过结束的 ```（未闭合时到文末为止）
            blocks.add(MarkdownBlock.Code(code.joinToString("\n")))
            continue
        }
        if (line.isEmpty()) {
            flush()
            continue
        }
        if (DIVIDER.matches(line)) {
            flush()
            blocks.add(MarkdownBlock.Divider)
            continue
        }
        val heading = HEADING.matchEntire(line)
        val bullet = BULLET.matchEntire(line)
        val numbered = NUMBERED.matchEntire(line)
        val quoted = QUOTE.matchEntire(line)
        when {
            heading != null -> {
                flush()
                // Closing hashes are stripped: "## Title ##" gives level 2 with the title "Title".
                val title = heading.groupValues[2].trimEnd('#', ' ')
                blocks.add(MarkdownBlock.Heading(heading.groupValues[1].length, parseInline(title)))
            }
            bullet != null -> {
                flush()
                blocks.add(MarkdownBlock.Bullet("•", parseInline(bullet.groupValues[1])))
            }
            numbered != null -> {
                flush()
                // The source number is kept and not renumbered, so "3) x" gets the marker "3.".
                val marker = "${numbered.groupValues[1]}."
                blocks.add(MarkdownBlock.Bullet(marker, parseInline(numbered.groupValues[2])))
            }
            quoted != null -> {
                // Consecutive quote lines accumulate into one block, and a quote directly after a
                // paragraph closes that paragraph first.
                if (para.isNotEmpty()) flush()
                quote.add(quoted.groupValues[1])
            }
            else -> {
                // A plain line right after a quote ends the quote, so lazy quote continuation is
                // not supported.
                if (quote.isNotEmpty()) flush()
                para.add(line)
            }
        }
    }
    flush()
    return blocks
}

/** 行内样式：**粗体**、*斜体*、`代码`。 */
private fun parseInline(text: String): List<MarkdownSpan> {
    val spans = mutableListOf<MarkdownSpan>()
    var last = 0
    for (m in INLINE.findAll(text)) {
        if (m.range.first > last) spans.add(MarkdownSpan(text.substring(last, m.range.first)))
        // Exactly one group matched. The unmatched groups destructure as empty strings, which is
        // what the checks below rely on.
        val (bold, code, italic) = m.destructured
        spans.add(
            when {
                bold.isNotEmpty() -> MarkdownSpan(bold, bold = true)
                code.isNotEmpty() -> MarkdownSpan(code, code = true)
                else -> MarkdownSpan(italic, italic = true)
            }
        )
        // range.last is inclusive, so +1 resumes just after the closing marker.
        last = m.range.last + 1
    }
    // Text after the last match becomes a plain span. Empty input yields an empty list.
    if (last < text.length) spans.add(MarkdownSpan(text.substring(last)))
    return spans
}
