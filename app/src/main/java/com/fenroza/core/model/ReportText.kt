/*
 * Turns raw report text, either an HTML report or Markdown, into a structured ReportDoc, and
 * flattens it back into blocks or plain text. parseReportDoc picks the route. If a block-level
 * HTML tag appears, parseHtmlDoc cuts out the hero, sections, info cells, overview, note cards and
 * footer by class name using balanced-tag extraction, and each note body passes through
 * htmlToMarkdown and then parseReportMarkdown. Otherwise the whole text is parsed as Markdown and
 * grouped into sections by markdownToDoc. toBlocks flattens a ReportDoc again, and
 * parseReportContent and cleanReportText chain parsing, flattening and text rendering, with no
 * shared state between calls.
 */
package com.fenroza.core.model

/**
 * htmlToMarkdown puts this prefix in front of truncation-note text, and parseReportMarkdown turns
 * any line starting with it into a Truncated block.
 */
private const val TRUNCATED_MARK = "\uE000TRUNCATED\uE000"

/**
 * decodeEntities applies these in insertion order, which linkedMapOf keeps. amp comes last so an
 * escaped entity is decoded only once: "&amp;lt;" becomes "&lt;", not "<".
 */
private val NAMED_ENTITIES = linkedMapOf(
    "nbsp" to " ", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
    "ldquo" to "“", "rdquo" to "”", "lsquo" to "‘",
    "rsquo" to "’", "mdash" to "—", "ndash" to "–",
    "hellip" to "…", "middot" to "·", "bull" to "•",
    "times" to "×", "divide" to "÷", "copy" to "©",
    "reg" to "®", "trade" to "™", "deg" to "°",
    "plusmn" to "±", "yen" to "¥", "sect" to "§",
    "para" to "¶",
    "amp" to "&",
)

/** 粗检：含这些块级 HTML 标签时走 HTML 解析器，否则走 Markdown。 */
private val HTML_HINT =
    Regex("<(div|p|section|h[1-6]|ul|ol|li|blockquote|table)\\b", RegexOption.IGNORE_CASE)

// ---------------------------------------------------------------------------
// 轻量实体 / 标签工具
// ---------------------------------------------------------------------------

private fun decodeEntities(text: String): String {
    // Decimal references are decoded first. A number that overflows Int or lies outside the
    // Unicode range is left as written instead of throwing.
    var s = text.replace(Regex("&#(\\d+);")) { m ->
        val cp = m.groupValues[1].toIntOrNull()
        if (cp != null && Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else m.value
    }
    // Hexadecimal references get the same validity check as decimal ones.
    s = s.replace(Regex("&#[xX]([0-9a-fA-F]+);")) { m ->
        val cp = m.groupValues[1].toIntOrNull(16)
        if (cp != null && Character.isValidCodePoint(cp)) String(Character.toChars(cp)) else m.value
    }
    // Names match case-insensitively, so "&LT;" also becomes "<". Unknown names stay as written.
    for ((name, ch) in NAMED_ENTITIES) s = s.replace("&$name;", ch, ignoreCase = true)
    return s
}

/**
 * Removes everything from a '<' to the next '>' without parsing. A lone '<' with no later '>' is
 * kept.
 */
private fun stripTags(text: String): String = text.replace(Regex("<[^>]*>"), "")

/** HTML 片段 → 解码后的纯文本（去标签）。 */
private fun htmlToPlain(html: String): String {
    // <br> becomes a space before tags are stripped, so words on either side don't run together.
    // Entities are decoded after stripping, so an encoded "&lt;b&gt;" survives as literal text
    // instead of being removed as a tag.
    val s = stripTags(html.replace(Regex("(?i)<br\\s*/?>"), " "))
    return decodeEntities(s).replace(Regex("\\s+"), " ").trim()
}

/** 去掉行内 HTML 标签与若干内联标记（保留其内容），并移除反斜杠。 */
private fun stripInline(text: String): String {
    // Order matters: double markers go before single-star emphasis, code spans and links. A link
    // keeps only its label, e.g. "[site](x)" becomes "site". Every backslash is dropped.
    var s = stripTags(text)
    s = s.replace(Regex("\\*\\*(.+?)\\*\\*"), "$1")
    s = s.replace(Regex("__(.+?)__"), "$1")
    s = s.replace(Regex("\\*([^*\\s][^*]*)\\*"), "$1")
    s = s.replace(Regex("`([^`]+)`"), "$1")
    s = s.replace(Regex("\\[([^\\]]+)]\\([^)]*\\)"), "$1")
    s = s.replace("\\", "")
    return s.trim()
}

/** `<` 之后的一段须立即以标签名收束，防止 `<divide>` 之类前缀碰撞。 */
private fun isTagBoundary(ch: Char?): Boolean =
    ch == null || ch == '>' || ch == '/' || ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r'

/**
 * 含嵌套计数的配平提取：从 [open]（某个同名 `<tag` 的起点）起，返回包含
 * 该配平 `</tag>` 在内的原始 HTML。只认大小写不敏感的 `<tagName` 开标签
 * 与 `</tagName` 闭标签。
 */
private fun extractElement(html: String, open: Int, tagName: String): String {
    val openPrefix = "<$tagName"
    val closePrefix = "</$tagName"
    // depth counts open same-name tags; the tag at [open] raises it to 1, so reaching depth <= 0
    // means the balancing close. Example: "<div><div>a</div></div>x" climbs to 2, drops to 1 at
    // the first </div>, and returns through the second </div>, leaving out "x".
    var depth = 0
    var i = open
    while (i < html.length) {
        val lt = html.indexOf('<', i)
        if (lt < 0) break
        when {
            html.startsWith(closePrefix, lt, ignoreCase = true) -> {
                depth--
                val gt = html.indexOf('>', lt)
                // If a tag has no closing '>', the scan stops and the rest of the string from
                // [open] is returned.
                if (gt < 0) break
                if (depth <= 0) return html.substring(open, gt + 1)
                i = gt + 1
            }
            html.startsWith(openPrefix, lt, ignoreCase = true) &&
                isTagBoundary(html.getOrNull(lt + openPrefix.length)) -> {
                depth++
                val gt = html.indexOf('>', lt)
                if (gt < 0) break
                i = gt + 1
            }
            else -> i = lt + 1
        }
    }
    // Reached when the element never balances: the caller gets everything from [open] to the end.
    return html.substring(open)
}

/** 找到 class 属性以 [cls] 开头的首个开标签，返回其原始 HTML（含配平内容）。 */
private fun extractByClass(html: String, cls: String): String {
    // This is a literal, case-sensitive match on a double-quoted class attribute whose value
    // starts with [cls]. So "cell" also finds class="cell-wide", and a class listed second is not
    // found.
    val match = "class=\"$cls"
    val marker = html.indexOf(match)
    if (marker < 0) return ""
    // Steps back to the '<' of the tag that holds the attribute. The tag name then runs up to the
    // first boundary character, e.g. "<div class=…" gives "div".
    val open = html.lastIndexOf('<', marker)
    if (open < 0) return ""
    var end = open + 1
    while (end < html.length && !isTagBoundary(html[end])) end++
    val tag = html.substring(open + 1, end)
    // A '<' followed directly by a boundary character yields no tag name, so nothing is extracted.
    if (tag.isEmpty()) return ""
    return extractElement(html, open, tag)
}

/** 取片段中首个 `<tagName …>` 元素的内部纯文本。 */
private fun textOfTag(fragment: String, tagName: String): String {
    val open = "<$tagName"
    val i = fragment.indexOf(open, ignoreCase = true)
    if (i < 0) return ""
    if (!isTagBoundary(fragment.getOrNull(i + open.length))) return ""
    val el = extractElement(fragment, i, tagName)
    // The inner text lies between the first '>' (the end of the opening tag) and the last "</"
    // (the start of the balancing close). With no "</" after that '>', the result is empty.
    val gt = el.indexOf('>')
    val close = el.lastIndexOf("</")
    if (gt < 0 || close <= gt) return ""
    return htmlToPlain(el.substring(gt + 1, close))
}

/** 取含指定 class 的首个标签内纯文本。 */
private fun textOfClass(fragment: String, cls: String): String {
    // The whole element is taken, its own tags included; htmlToPlain strips them, so nested markup
    // contributes only its text.
    val raw = extractByClass(fragment, cls)
    if (raw.isBlank()) return ""
    return htmlToPlain(raw)
}

// ---------------------------------------------------------------------------
// HTML → 内部 markdown-ish 文本
// ---------------------------------------------------------------------------

private fun htmlToMarkdown(raw: String): String {
    var s = raw

    // 「已截断」注记 → 占位行（块级识别为 Truncated）
    s = s.replace(Regex("(?is)<p[^>]*class=\"[^\"]*(?:md-truncated|rp-note-truncated)[^\"]*\"[^>]*>(.*?)</p>")) { m ->
        val t = htmlToPlain(m.groupValues[1])
        if (t.isBlank()) "" else "$TRUNCATED_MARK$t\n\n"
    }

    // 去掉 <small> 标签
    s = s.replace(Regex("(?i)<small[^>]*>"), "")
    s = s.replace(Regex("(?i)</small>"), "")
    // 行间 span 粘连补空格（关闭标签紧贴下一开标签时）
    s = s.replace(Regex("(?i)</span>\\s*<span"), "</span> <span")

    // 引用块：拆行 → 逐行 "> "
    s = s.replace(Regex("(?is)<blockquote[^>]*>(.*?)</blockquote>")) { m ->
        val parts = m.groupValues[1]
            .split(Regex("(?i)<br\\s*/?>|</p>|</div>|\\n"))
            .map { htmlToPlain(it) }
            .filter { it.isNotEmpty() }
        if (parts.isEmpty()) "" else "\n\n" + parts.joinToString("\n") { "> $it" } + "\n\n"
    }

    // 列表项
    s = s.replace(Regex("(?is)<li[^>]*>(.*?)</li>")) { m ->
        val body = htmlToPlain(m.groupValues[1].replace(Regex("(?i)<br\\s*/?>"), " "))
        if (body.isEmpty()) "" else "\n- $body"
    }
    s = s.replace(Regex("(?i)<li[^>]*>"), "\n- ")

    // 标题：第 N 级 → N+1 个 #（至多 6 个）
    for (lvl in 1..6) {
        val target = "#".repeat(minOf(lvl + 1, 6))
        s = s.replace(Regex("(?i)<h$lvl[^>]*>"), "\n\n$target ")
        s = s.replace(Regex("(?i)</h$lvl>"), "\n\n")
    }
    // 换行与表格标签 → 行与单元格分隔
    s = s.replace(Regex("(?i)\\s*<t[dh]\\b[^>]*>"), "")
    s = s.replace(Regex("(?i)<br\\s*/?>"), "\n")
    s = s.replace(Regex("(?i)</th>"), "|")
    s = s.replace(Regex("(?i)</td>"), "|")
    // Row boundaries are rewritten before the lone <tr> rule, so consecutive rows land on separate
    // lines, each starting with '|'.
    s = s.replace(Regex("(?i)</tr>\\s*<tr\\b[^>]*>"), "\n|")
    s = s.replace(Regex("(?i)<tr\\b[^>]*>"), "|")
    s = s.replace(Regex("(?i)<thead[^>]*>"), "\n")
    s = s.replace(Regex("(?i)</thead>"), "\n")

    // 余下块级收束为段落换行，其它标签剥离实体化
    s = s.replace(Regex("(?i)</(p|div|section|table|ul|ol)>"), "\n\n")
    s = stripTags(s)
    s = decodeEntities(s)
    return s
}

// ---------------------------------------------------------------------------
// Markdown → List<ReportBlock>（块级）
// ---------------------------------------------------------------------------

private fun parseReportMarkdown(md: String): List<ReportBlock> {
    val blocks = mutableListOf<ReportBlock>()
    // CRLF and lone CR both become LF before splitting, so every line ending is handled the same
    // way.
    val normalized = md.replace("\r\n", "\n").replace('\r', '\n')
    val lines = normalized.split(*charArrayOf('\n'))
    val plain = StringBuilder()

    // Emits the lines gathered in plain as one paragraph, with whitespace collapsed and inline
    // markup stripped, then empties the buffer. A buffer that is empty, or strips to nothing, adds
    // no block.
    fun flushPara() {
        val p = plain.toString().trim().replace(Regex("\\s+"), " ")
        plain.setLength(0)
        val clean = if (p.isEmpty()) "" else stripInline(p)
        if (clean.isNotEmpty()) blocks.add(ReportBlock.Paragraph(clean))
    }

    // dividerRe, headingRe and tableSepRe are used with matches(), so they must cover the whole
    // trimmed line: "---" is a divider but "--- x" is not. More than six hashes is not a heading.
    // A separator row needs a '-' between its outer pipes, e.g. "|---|:--:|".
    val dividerRe = Regex("-{3,}|\\*{3,}|_{3,}")
    val headingRe = Regex("(#{1,6})\\s+(.+)")
    val olRe = Regex("^\\d+[.)]\\s+")
    val bulletRe = Regex("^[-*+]\\s+")
    val tableSepRe = Regex("\\|[\\s:|-]*-[\\s:|-]*\\|")

    var i = 0
    while (i < lines.size) {
        val trimmedFull = lines[i].trim()
        // Branch order settles ties: a blank line ends the paragraph, the truncation marker comes
        // before everything else, and dividers and headings are checked before list items.
        when {
            trimmedFull.isEmpty() -> flushPara()

            trimmedFull.startsWith(TRUNCATED_MARK) -> {
                flushPara()
                val txt = stripInline(trimmedFull.removePrefix(TRUNCATED_MARK))
                if (txt.isNotEmpty()) blocks.add(ReportBlock.Truncated(txt))
            }

            dividerRe.matches(trimmedFull) -> {
                flushPara()
                blocks.add(ReportBlock.Divider)
            }

            headingRe.matches(trimmedFull) -> {
                flushPara()
                val (hashes, text) = headingRe.matchEntire(trimmedFull)!!.destructured
                val level = hashes.length
                val clean = stripInline(text)
                if (clean.isNotEmpty()) blocks.add(ReportBlock.Heading(clean, level))
            }

            // Consumes every following pipe-framed line. Separator rows are skipped, and the first
            // row that isn't a separator is marked as the header. i jumps past the consumed lines,
            // and continue skips the shared increment.
            trimmedFull.startsWith("|") && trimmedFull.endsWith("|") -> {
                flushPara()
                var first = true
                var j = i
                while (j < lines.size) {
                    val row = lines[j].trim()
                    if (!row.startsWith("|") || !row.endsWith("|")) break
                    if (!tableSepRe.matches(row)) {
                        val cells = row.trim(*charArrayOf('|')).split(*charArrayOf('|')).map { stripInline(it) }
                        blocks.add(ReportBlock.TableRow(cells, isHeader = first))
                        first = false
                    }
                    j++
                }
                i = j
                continue
            }

            // Consecutive '>' lines join into one Quote separated by newlines. Quoted lines that
            // strip to nothing are dropped.
            trimmedFull.startsWith(">") -> {
                flushPara()
                val body = StringBuilder()
                var j = i
                while (j < lines.size) {
                    val t = lines[j].trim()
                    if (!t.startsWith(">")) break
                    val line = stripInline(t.removePrefix(">"))
                    if (line.isNotEmpty()) {
                        if (body.isNotEmpty()) body.append('\n')
                        body.append(line)
                    }
                    j++
                }
                if (body.isNotEmpty()) blocks.add(ReportBlock.Quote(body.toString()))
                i = j
                continue
            }

            // Ordered items become Bullet blocks that keep their number in the text, e.g. "2)
            // step" stays "2) step".
            olRe.containsMatchIn(trimmedFull) -> {
                flushPara()
                blocks.add(ReportBlock.Bullet(stripInline(trimmedFull)))
            }

            bulletRe.containsMatchIn(trimmedFull) -> {
                flushPara()
                // 去掉前导的 -、*、+ 后作为列表项
                val content = trimmedFull.dropWhile { it == '-' || it == '*' || it == '+' }
                // For example, "- item" becomes " item", and stripInline trims it to "item".
                val clean = stripInline(content)
                if (clean.isNotEmpty()) blocks.add(ReportBlock.Bullet(clean))
            }

            else -> {
                // Any other line joins the running paragraph with one space, so wrapped lines
                // merge until a blank line or a block element.
                if (plain.isNotEmpty()) plain.append(' ')
                plain.append(trimmedFull)
            }
        }
        i++
    }
    // Flushes a paragraph that is still open at the end of the input.
    flushPara()
    return blocks
}

// ---------------------------------------------------------------------------
// HTML 报告 → ReportDoc
// ---------------------------------------------------------------------------

private fun parseHtmlDoc(raw: String): ReportDoc {
    // hero
    val heroRaw = extractByClass(raw, "rp-hero")
    // With no rp-hero element the hero is empty. Otherwise each field comes from the first element
    // with that class prefix, and the title comes from the first <h1>.
    val hero = if (heroRaw.isBlank()) {
        ReportHero()
    } else {
        ReportHero(
            ribbon = textOfClass(heroRaw, "rp-ribbon"),
            eyebrow = textOfClass(heroRaw, "eyebrow"),
            title = textOfTag(heroRaw, "h1"),
            subtitle = textOfClass(heroRaw, "sub"),
            byline = textOfClass(heroRaw, "byline"),
        )
    }

    // sections
    val body = extractByClass(raw, "rp-body").ifBlank { raw }
    val sections = mutableListOf<ReportSection>()
    var cursor = 0
    while (true) {
        // Sections are taken one after another. The cursor moves past each balanced element, so a
        // section nested inside another stays part of the outer one and is not parsed again. The
        // search for "<section" is case-sensitive.
        val sectionStart = body.indexOf("<section", cursor)
        if (sectionStart < 0) break
        val sec = extractElement(body, sectionStart, "section")
        sections.add(parseSection(sec))
        cursor = sectionStart + sec.length
    }

    // 落款（rp-footer）
    val footerRaw = extractByClass(raw, "rp-footer")
    // Each <p> inside rp-footer becomes one footer line; blank lines are dropped.
    val footer = if (footerRaw.isBlank()) emptyList() else {
        Regex("(?is)<p[^>]*>(.*?)</p>")
            .findAll(footerRaw)
            .map { htmlToPlain(it.groupValues[1]) }
            .filter { it.isNotBlank() }
            .toList()
    }

    // 丢弃无标题且内容为空的 section
    val cleaned = sections.filter { !(it.title.isBlank() && it.cells.isEmpty() && it.overview.isBlank() && it.notes.isEmpty()) }
    // ok means the document has a hero title or at least one kept section.
    val ok = hero.title.isNotBlank() || cleaned.isNotEmpty()
    return ReportDoc(hero = hero, sections = cleaned, footer = footer, ok = ok)
}

private fun parseSection(html: String): ReportSection {
    val tag = textOfClass(html, "rp-sec-tag")
    val title = textOfTag(html, "h2")

    // info-bar → 信息格
    val cells = mutableListOf<ReportCell>()
    val bar = extractByClass(html, "rp-info-bar")
    if (bar.isNotBlank()) {
        var p = 0
        while (true) {
            // Each info cell is a div whose class starts with "cell". open points at its tag so
            // extractElement can balance nested divs, and p then skips the whole cell.
            val cellStart = bar.indexOf("class=\"cell", p)
            if (cellStart < 0) break
            val open = bar.lastIndexOf('<', cellStart)
            if (open < 0) break
            val cell = extractElement(bar, open, "div")
            val note = textOfTag(cell, "small")
            var text = textOfClass(cell, "value")
            // 文本以 note 结尾时去掉该尾巴
            if (note.isNotBlank() && text.endsWith(note)) {
                // The value text includes nested <small> text, e.g. value "42 up 3" with note "up
                // 3" leaves "42".
                text = text.dropLast(note.length).trim()
            }
            cells.add(ReportCell(textOfClass(cell, "label"), text, note))
            p = open + cell.length
        }
    }

    // overview → 纯文本（剥掉 <span class="q"> 片段）
    val ov = extractByClass(html, "rp-overview")
    val overview = if (ov.isBlank()) "" else {
        htmlToPlain(ov.replace(Regex("(?is)<span class=\"q\">.*?</span>"), ""))
    }

    // notes
    val notes = mutableListOf<ReportNote>()
    var p = 0
    while (true) {
        // Note cards are found the same way as info cells: by a class starting with rp-note-card,
        // balanced as a div, with p moved past each card.
        val cardStart = html.indexOf("class=\"rp-note-card", p)
        if (cardStart < 0) break
        val open = html.lastIndexOf('<', cardStart)
        if (open < 0) break
        val card = extractElement(html, open, "div")
        notes.add(parseNote(card))
        p = open + card.length
    }

    // Cells with neither a label nor a value are dropped, even if they carry a note.
    return ReportSection(
        tag = tag,
        title = title,
        cells = cells.filter { !(it.label.isBlank() && it.value.isBlank()) },
        overview = overview,
        notes = notes,
    )
}

private fun parseNote(html: String): ReportNote {
    val title = textOfClass(html, "nc-title")
    val badge = textOfClass(html, "nc-badge")
    // The badge kind comes from literal class text. The excerpt check runs first, so a card
    // matching both is EXCERPT.
    val kind = when {
        html.contains("nc-badge excerpt") -> ReportBadgeKind.EXCERPT
        html.contains("nc-badge global") -> ReportBadgeKind.GLOBAL
        else -> ReportBadgeKind.PLAIN
    }
    // Without an rp-note-body element the whole card is converted, including its title and badge
    // text.
    val bodyHtml = extractByClass(html, "rp-note-body").ifBlank { html }
    val md = htmlToMarkdown(bodyHtml)
    return ReportNote(title = title, badge = badge, badgeKind = kind, blocks = parseReportMarkdown(md))
}

// ---------------------------------------------------------------------------
// Markdown → ReportDoc（无 HTML 标记时的兜底管线）
// ---------------------------------------------------------------------------

private fun markdownToDoc(blocks: List<ReportBlock>): ReportDoc {
    if (blocks.isEmpty()) return ReportDoc()
    val builtSections = mutableListOf<ReportSection>()
    var secTitle = ""
    var secLevel = 2
    var secBlocks = mutableListOf<ReportBlock>()
    var started = false
    var docTitle = ""
    val leading = mutableListOf<ReportBlock>()

    // Closes the current section if it has a title or blocks, wrapping the blocks in one untitled
    // ReportNote, then resets to an untitled level-2 section. It is called on every level 1–2
    // heading and once at the end.
    fun finishSection() {
        if (secTitle.isNotEmpty() || secBlocks.isNotEmpty()) {
            builtSections.add(
                ReportSection(
                    title = secTitle,
                    titleLevel = secLevel,
                    notes = if (secBlocks.isEmpty()) emptyList() else listOf(ReportNote(blocks = secBlocks.toList())),
                )
            )
        }
        secTitle = ""
        secLevel = 2
        secBlocks = mutableListOf()
    }

    for (b in blocks) {
        when {
            b is ReportBlock.Heading && b.level <= 2 -> {
                finishSection()
                // Only the first h1, and only before any section exists, becomes the document
                // title. Text before it forms an untitled section, and in that case the h1 becomes
                // a section title instead. h3–h6 stay in the current section as blocks.
                if (!started && builtSections.isEmpty() && b.level == 1) {
                    // 顶部单 h1 当文档标题，不开节
                    started = true
                    docTitle = b.text
                } else {
                    secTitle = b.text
                    secLevel = b.level
                }
            }
            else -> {
                // Blocks after the document title but before the first section heading go to
                // leading. Blocks before any heading go into an untitled section.
                if (started && builtSections.isEmpty() && secTitle.isEmpty()) {
                    leading.add(b)
                } else {
                    secBlocks.add(b)
                }
            }
        }
    }
    finishSection()

    // 顶部 h1 之后、首个节标题之前的导语段落作首节 overview
    if (leading.isNotEmpty()) {
        // Only paragraph and bullet texts are joined with spaces into the first section's
        // overview. Example: "# T", "intro", "## A", "x" gives title T and section A, with
        // overview "intro" and a note holding "x".
        val ov = leading.mapNotNull {
            when (it) {
                is ReportBlock.Paragraph -> it.text
                is ReportBlock.Bullet -> it.text
                else -> null
            }
        }.joinToString(" ").trim()
        if (ov.isNotEmpty()) {
            if (builtSections.isEmpty()) {
                builtSections.add(ReportSection(overview = ov))
            } else {
                val fst = builtSections.first()
                builtSections[0] = fst.copy(overview = ov)
            }
        }
    }
    return ReportDoc(hero = ReportHero(title = docTitle), sections = builtSections, ok = builtSections.isNotEmpty())
}

// ---------------------------------------------------------------------------
// 公开入口
// ---------------------------------------------------------------------------

/**
 * 原始正文 → 结构化 [ReportDoc]。
 * 含块级 HTML 标签时按 HTML 报告解析；否则按 Markdown 解析，
 * 并以 [heroTitle]/[eyebrow]/[subtitle] 组成 hero。
 */
fun parseReportDoc(
    raw: String,
    heroTitle: String = "",
    eyebrow: String = "",
    subtitle: String = "",
): ReportDoc {
    if (raw.isBlank()) return ReportDoc()
    // The HTML route ignores heroTitle, eyebrow and subtitle and uses the hero found in the
    // markup.
    if (HTML_HINT.containsMatchIn(raw)) return parseHtmlDoc(raw)
    // Entities are decoded before Markdown parsing. heroTitle replaces a leading h1 title only
    // when it is not blank.
    val doc = markdownToDoc(parseReportMarkdown(decodeEntities(raw)))
    return doc.copy(hero = ReportHero(eyebrow = eyebrow, title = heroTitle.ifBlank { doc.hero.title }, subtitle = subtitle))
}

/** 把结构化 [ReportDoc] 摊平回块序列。 */
fun ReportDoc.toBlocks(): List<ReportBlock> = buildList {
    if (hero.title.isNotBlank()) add(ReportBlock.Heading(hero.title, 1))
    for (s in sections) {
        if (s.title.isNotBlank()) add(ReportBlock.Heading(s.title, s.titleLevel))
        for (c in s.cells) {
            // 无 label 时只取 value；有 note 时追加在后
            val main = if (c.label.isBlank()) c.value else c.label + "：" + c.value
            // For example, label "Rate", value "5%" and note "up" give "Rate：5%（up）".
            val bullet = if (c.note.isNotBlank()) main + "（" + c.note + "）" else main
            add(ReportBlock.Bullet(bullet))
        }
        if (s.overview.isNotBlank()) add(ReportBlock.Paragraph(s.overview))
        for (n in s.notes) {
            // Note titles become level-3 headings with the badge in full-width parentheses.
            // Untitled notes, such as those built from Markdown, contribute only their blocks.
            if (n.title.isNotBlank()) {
                val head = if (n.badge.isBlank()) n.title else n.title + "（" + n.badge + "）"
                add(ReportBlock.Heading(head, 3))
            }
            addAll(n.blocks)
        }
    }
}

/** 正文 → 结构化 [ReportBlock] 列表。 */
fun parseReportContent(raw: String): List<ReportBlock> = parseReportDoc(raw).toBlocks()

/** 块 → 纯文本，块间以空行隔段。 */
fun cleanReportText(raw: String): String {
    val parts = mutableListOf<String>()
    for (b in parseReportContent(raw)) {
        // Table rows drop blank cells before joining, Divider contributes nothing, and a Quote
        // keeps its internal single newlines.
        val t = when (b) {
            is ReportBlock.Heading -> b.text
            is ReportBlock.Paragraph -> b.text
            is ReportBlock.Bullet -> b.text
            is ReportBlock.Quote -> b.text
            is ReportBlock.TableRow -> b.cells.filter { it.isNotBlank() }.joinToString(" | ")
            is ReportBlock.Truncated -> b.text
            ReportBlock.Divider -> null
        }
        if (t != null) parts.add(t)
    }
    // Parts are separated by one blank line, and any run of three or more newlines collapses to
    // two.
    return parts.joinToString("\n\n").replace(Regex("\\n{3,}"), "\n\n").trim()
}
