/*
 * Stand-in for Readium (org.readium.r2.*), which the package registry here doesn't serve; it holds
 * only the members the app calls. These internal helpers read the EPUB's XML and XHTML: a lenient
 * tag tokenizer (no DTD loading, unknown entities kept as written), href resolution inside the zip,
 * and the plain text of a chapter.
 */
package org.readium.r2.shared.util.markup

import java.io.ByteArrayOutputStream

internal sealed interface MarkupToken {
    /** [name] and the keys of [attributes] are local names (prefix dropped), lower-cased. */
    class Start(val name: String, val attributes: Map<String, String>, val selfClosing: Boolean) : MarkupToken

    class End(val name: String) : MarkupToken

    class Text(val text: String) : MarkupToken
}

private val ATTRIBUTE = Regex("""([^\s=/>]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
private val ENTITY = Regex("""&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);""")
private val WHITESPACE = Regex("""[ \t\n\r\u000C]+""")

/** The XML entities, plus the few HTML ones books commonly carry without declaring them. */
private val NAMED_ENTITIES = mapOf(
    "lt" to "<", "gt" to ">", "amp" to "&", "quot" to "\"", "apos" to "'",
    "nbsp" to "\u00A0", "hellip" to "\u2026", "mdash" to "\u2014", "ndash" to "\u2013",
    "lsquo" to "\u2018", "rsquo" to "\u2019", "ldquo" to "\u201C", "rdquo" to "\u201D",
    "middot" to "\u00B7", "bull" to "\u2022", "laquo" to "\u00AB", "raquo" to "\u00BB",
    "copy" to "\u00A9", "reg" to "\u00AE", "trade" to "\u2122", "times" to "\u00D7", "deg" to "\u00B0",
)

private fun localName(qualified: String): String = qualified.substringAfterLast(':').lowercase()

internal fun decodeEntities(text: String): String {
    if ('&' !in text) return text
    return ENTITY.replace(text) { match ->
        val body = match.groupValues[1]
        when {
            body.startsWith("#x") || body.startsWith("#X") -> codePoint(body.substring(2).toIntOrNull(16), match.value)
            body.startsWith("#") -> codePoint(body.substring(1).toIntOrNull(), match.value)
            else -> NAMED_ENTITIES[body] ?: match.value
        }
    }
}

private fun codePoint(value: Int?, original: String): String =
    if (value != null && Character.isValidCodePoint(value)) String(Character.toChars(value)) else original

/** Index of the '>' closing the tag whose body starts at [from], skipping quoted values; -1 if none. */
private fun tagEnd(source: String, from: Int): Int {
    var quote = 0.toChar()
    var i = from
    while (i < source.length) {
        val c = source[i]
        if (quote != 0.toChar()) {
            if (c == quote) quote = 0.toChar()
        } else if (c == '"' || c == '\'') {
            quote = c
        } else if (c == '>') {
            return i
        }
        i++
    }
    return -1
}

internal fun tokenizeMarkup(source: String): List<MarkupToken> {
    val tokens = ArrayList<MarkupToken>()
    val n = source.length
    var i = 0
    val text = StringBuilder()
    fun flushText() {
        if (text.isNotEmpty()) {
            tokens += MarkupToken.Text(decodeEntities(text.toString()))
            text.setLength(0)
        }
    }
    while (i < n) {
        val c = source[i]
        if (c != '<' || i + 1 >= n) {
            text.append(c)
            i++
            continue
        }
        val next = source[i + 1]
        when {
            source.startsWith("<!--", i) -> {
                flushText()
                val end = source.indexOf("-->", i + 4)
                i = if (end < 0) n else end + 3
            }
            source.startsWith("<![CDATA[", i) -> {
                flushText()
                val end = source.indexOf("]]>", i + 9)
                tokens += MarkupToken.Text(source.substring(i + 9, if (end < 0) n else end))
                i = if (end < 0) n else end + 3
            }
            next == '?' -> {
                flushText()
                val end = source.indexOf("?>", i + 2)
                i = if (end < 0) n else end + 2
            }
            next == '!' -> {
                // A DOCTYPE, possibly with an internal subset in brackets.
                flushText()
                var j = i + 2
                var depth = 0
                while (j < n) {
                    val d = source[j]
                    if (d == '[') depth++ else if (d == ']') depth-- else if (d == '>' && depth <= 0) break
                    j++
                }
                i = minOf(j + 1, n)
            }
            next == '/' || next.isLetter() -> {
                val end = tagEnd(source, i + 1)
                if (end < 0) {
                    text.append(c)
                    i++
                    continue
                }
                flushText()
                val body = source.substring(i + 1, end).trim()
                i = end + 1
                if (body.startsWith("/")) {
                    tokens += MarkupToken.End(localName(body.substring(1).trim()))
                } else {
                    val selfClosing = body.endsWith("/")
                    val inner = if (selfClosing) body.dropLast(1) else body
                    val nameEnd = inner.indexOfFirst { it.isWhitespace() }.let { if (it < 0) inner.length else it }
                    val attributes = LinkedHashMap<String, String>()
                    ATTRIBUTE.findAll(inner.substring(nameEnd)).forEach { m ->
                        val value = m.groups[2]?.value ?: m.groups[3]?.value.orEmpty()
                        attributes[localName(m.groupValues[1])] = decodeEntities(value)
                    }
                    tokens += MarkupToken.Start(localName(inner.substring(0, nameEnd)), attributes, selfClosing)
                }
            }
            else -> {
                text.append(c)
                i++
            }
        }
    }
    flushText()
    return tokens
}

/** Collapses runs of whitespace into single spaces and trims; null when nothing is left. */
internal fun String.collapsedOrNull(): String? = replace(WHITESPACE, " ").trim().ifEmpty { null }

/** Bytes of a zip entry as text: UTF-8, or UTF-16 when a byte order mark says so. */
internal fun decodeText(bytes: ByteArray): String = when {
    bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte() ->
        String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
    bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> String(bytes, Charsets.UTF_16)
    bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> String(bytes, Charsets.UTF_16)
    else -> String(bytes, Charsets.UTF_8)
}

private fun percentDecode(s: String): String {
    if ('%' !in s) return s
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < s.length) {
        val c = s[i]
        val byte = if (c == '%' && i + 2 < s.length) s.substring(i + 1, i + 3).toIntOrNull(16) else null
        if (byte != null) {
            out.write(byte)
            i += 3
        } else {
            out.write(c.toString().toByteArray(Charsets.UTF_8))
            i++
        }
    }
    return String(out.toByteArray(), Charsets.UTF_8)
}

/**
 * Resolves [href], as written in the document at [documentPath], to a path from the zip's root,
 * keeping its fragment. An href that is only a fragment points into the document itself.
 */
internal fun resolveHref(documentPath: String, href: String): String {
    val fragment = href.substringAfter('#', "")
    val path = percentDecode(href.substringBefore('#'))
    val combined = when {
        path.isEmpty() -> documentPath
        path.startsWith("/") -> path
        else -> documentPath.substringBeforeLast('/', "").let { dir -> if (dir.isEmpty()) path else "$dir/$path" }
    }
    val segments = ArrayList<String>()
    for (segment in combined.split('/')) {
        when (segment) {
            "", "." -> Unit
            ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex)
            else -> segments += segment
        }
    }
    return segments.joinToString("/") + if (fragment.isNotEmpty()) "#$fragment" else ""
}

/** The plain text of a chapter and its own heading (first h1, else its title element). */
internal class ChapterContent(val text: String, val heading: String?)

private val BLOCKS = setOf(
    "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "dl", "dt", "dd", "section",
    "article", "header", "footer", "aside", "nav", "main", "blockquote", "pre", "table", "tr", "hr",
    "figure", "figcaption", "body",
)
private val HIDDEN = setOf("head", "script", "style")

/** Strips the tags of an XHTML chapter, keeping paragraph breaks. */
internal fun chapterContent(html: String): ChapterContent {
    val out = StringBuilder()
    val title = StringBuilder()
    val h1 = StringBuilder()
    var hiddenDepth = 0
    var preDepth = 0
    var inTitle = false
    var inH1 = false
    var h1Seen = false

    fun trimTrailingSpaces() {
        while (out.isNotEmpty() && out[out.length - 1] == ' ') out.setLength(out.length - 1)
    }
    fun paragraphBreak() {
        trimTrailingSpaces()
        if (out.isEmpty()) return
        while (!out.endsWith("\n\n")) out.append('\n')
    }

    for (token in tokenizeMarkup(html)) {
        when (token) {
            is MarkupToken.Start -> {
                val name = token.name
                when {
                    name == "title" && !token.selfClosing -> inTitle = true
                    name in HIDDEN && !token.selfClosing -> hiddenDepth++
                }
                if (hiddenDepth > 0) continue
                if (name == "h1" && !h1Seen && !token.selfClosing) inH1 = true
                if (name == "pre" && !token.selfClosing) preDepth++
                when {
                    name == "br" -> {
                        trimTrailingSpaces()
                        out.append('\n')
                    }
                    name == "img" -> token.attributes["alt"]?.collapsedOrNull()?.let { out.append(it) }
                    name in BLOCKS -> paragraphBreak()
                }
            }
            is MarkupToken.End -> {
                val name = token.name
                if (name == "title") inTitle = false
                if (name in HIDDEN) {
                    if (hiddenDepth > 0) hiddenDepth--
                    continue
                }
                if (hiddenDepth > 0) continue
                if (name == "h1" && inH1) {
                    inH1 = false
                    h1Seen = true
                }
                if (name == "pre" && preDepth > 0) preDepth--
                if (name in BLOCKS) paragraphBreak()
            }
            is MarkupToken.Text -> {
                if (inTitle) title.append(token.text)
                if (hiddenDepth > 0) continue
                if (inH1) h1.append(token.text)
                if (preDepth > 0) {
                    out.append(token.text)
                } else {
                    var piece = token.text.replace(WHITESPACE, " ")
                    if (out.isEmpty() || out.endsWith("\n") || out.endsWith(" ")) piece = piece.trimStart(' ')
                    out.append(piece)
                }
            }
        }
    }
    val text = out.toString().trim().replace(Regex("\n{3,}"), "\n\n")
    val heading = h1.toString().collapsedOrNull() ?: title.toString().collapsedOrNull()
    return ChapterContent(text, heading)
}
