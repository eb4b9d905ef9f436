// Stand-in for the FenroZa app's backend, which can't be had here.
// Reports: daily reports (one per day with reading records, excerpts or chats), written as Markdown, and
// weekly/monthly insight reports, written as report HTML; both from the user's data when they are listed.
package com.fenroza.stub

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.IsoFields

/** One period's activity. */
private class Activity(
    val recs: List<RecordRec>,
    val exs: List<ExcerptRec>,
    val msgs: List<Pair<ConvRec, MessageRec>>, // user messages
) {
    val fingerprint get() = "${recs.map { it.id }}|${exs.map { it.id.toString() + it.updateTime }}|${msgs.map { it.second.id }}"
    val minutes get() = recs.sumOf { it.duration }
    val pages get() = recs.sumOf { it.pages }
    val convCount get() = msgs.map { it.first.id }.distinct().size
    fun bookIds() = (recs.map { it.bookId } + exs.map { it.bookId } + msgs.mapNotNull { it.first.bookId }).distinct()
    fun isEmpty() = recs.isEmpty() && exs.isEmpty() && msgs.isEmpty()
}

private fun StubServer.activity(u: UserRec, from: String, to: String): Activity {
    fun inP(t: String) = dayOf(t).let { it >= from && it <= to }
    return Activity(
        store.recordsOf(u).filter { inP(it.start) }.sortedBy { it.start },
        store.excerptsOf(u).filter { inP(it.createTime) }.sortedBy { it.createTime },
        store.convsOf(u).flatMap { c -> c.messages.filter { it.role == "user" && inP(it.time) }.map { c to it } },
    )
}

private fun StubServer.activeDays(u: UserRec): Set<String> =
    (store.recordsOf(u).map { dayOf(it.start) } + store.excerptsOf(u).map { dayOf(it.createTime) } +
        store.convsOf(u).flatMap { c -> c.messages.filter { it.role == "user" }.map { dayOf(it.time) } }).toSet()

private fun StubServer.title(id: Long) = store.book(id)?.title ?: "已删除的书"

private fun StringBuilder.bookTable(s: StubServer, a: Activity) {
    val rows = a.bookIds().map { id -> Triple(id, a.recs.filter { it.bookId == id }, a.exs.count { it.bookId == id }) }
        .sortedByDescending { it.second.sumOf { r -> r.duration } }
    if (rows.isEmpty()) return
    append("| 书名 | 时长 | 页数 | 摘录 |\n| --- | --- | --- | --- |\n")
    rows.forEach { (id, recs, n) ->
        append("| 《").append(s.title(id)).append("》 | ").append(recs.sumOf { it.duration }).append(" 分钟 | ")
            .append(recs.sumOf { it.pages }).append(" 页 | ").append(n).append(" 条 |\n")
    }
}

private fun StringBuilder.excerptQuotes(s: StubServer, list: List<ExcerptRec>) {
    list.forEach { e ->
        append("> ").append(e.content.trim().replace("\n", " ")).append("\n\n")
        append("— 《").append(s.title(e.bookId)).append("》").append(e.pageNum?.let { " 第 $it 页" }.orEmpty()).append("\n\n")
        if (e.reflection.isNotBlank()) append("想法：").append(e.reflection.trim()).append("\n\n")
    }
}

/** Suggestions computed from the period and the shelf. */
private fun StubServer.suggestions(u: UserRec, a: Activity, days: Int): List<String> {
    val out = mutableListOf<String>()
    val top = a.recs.groupBy { it.bookId }.maxByOrNull { e -> e.value.sumOf { it.duration } }?.key
    if (top != null) {
        val s = store.shelfEntry(u, top)
        val pages = store.book(top)?.pages
        if (s != null && s.status != "done") out += "继续读《${title(top)}》" +
            (if (pages != null && s.currentPage > 0) "，目前读到第 ${s.currentPage}/$pages 页。" else "。")
    }
    val noThought = a.exs.count { it.reflection.isBlank() }
    if (noThought > 0) out += "有 $noThought 条摘录还没有写想法，补上一两句，回顾时更有用。"
    val readIds = a.recs.map { it.bookId }.toSet()
    store.shelfOf(u).filter { it.status == "reading" && it.bookId !in readIds }.take(2)
        .forEach { out += "《${title(it.bookId)}》在读却没有翻开，可以安排一段时间。" }
    val activeDays = a.recs.map { dayOf(it.start) }.distinct().size
    if (days > 1 && activeDays * 2 < days) out += "这段时间只有 $activeDays 天有阅读记录，试着固定每天 15 分钟的阅读时段。"
    if (a.recs.isEmpty() && days == 1) out += "今天没有阅读记录，明天留出 20 分钟读一读。"
    val want = store.shelfOf(u).filter { it.status == "want" }
    if (want.isNotEmpty() && store.shelfOf(u).none { it.status == "reading" }) out += "想读清单里有 ${want.size} 本书，可以挑《${title(want.first().bookId)}》开始。"
    return out
}

// ── daily ──

private fun StubServer.ensureDaily(u: UserRec) {
    for (d in activeDays(u)) {
        val a = activity(u, d, d)
        val rep = store.reports.firstOrNull { it.userId == u.id && it.date == d }
            ?: ReportRec(store.nextId("report"), u.id, d, now()).also { store.reports += it }
        if (rep.fingerprint == a.fingerprint) continue
        rep.fingerprint = a.fingerprint
        val date = LocalDate.parse(d)
        val notes = a.exs.count { it.kind != "highlight" }
        rep.title = "${date.monthValue}月${date.dayOfMonth}日 阅读日报"
        rep.conversations = a.convCount
        rep.books = a.bookIds().size
        rep.excerpts = a.exs.size
        val main = a.recs.groupBy { it.bookId }.maxByOrNull { e -> e.value.sumOf { it.duration } }?.key ?: a.bookIds().firstOrNull()
        rep.summary = listOfNotNull(
            "阅读 ${a.minutes} 分钟", "摘录 ${a.exs.size} 条", "对话 ${a.convCount} 次", main?.let { "主要在读《${title(it)}》" },
        ).joinToString(" · ")
        rep.content = buildString {
            append("# ").append(rep.title).append("\n\n## 今日概览\n\n")
            append("- 阅读 ").append(a.minutes).append(" 分钟（").append(a.recs.size).append(" 次），读了 ").append(a.pages).append(" 页\n")
            append("- 新增摘录 ").append(a.exs.size).append(" 条：想法 ").append(notes).append(" 条、划线 ").append(a.exs.size - notes).append(" 条\n")
            append("- 对话 ").append(a.convCount).append(" 次，涉及 ").append(rep.books).append(" 本书\n\n")
            if (a.bookIds().isNotEmpty()) { append("## 今天读的书\n\n"); bookTable(this@ensureDaily, a); append('\n') }
            if (a.exs.isNotEmpty()) { append("## 今日摘录\n\n"); excerptQuotes(this@ensureDaily, a.exs.take(5)) }
            if (a.msgs.isNotEmpty()) {
                append("## 今天聊了什么\n\n")
                a.msgs.groupBy { it.first.id }.values.forEach { ms ->
                    val c = ms.first().first
                    val about = c.bookId?.let { "《${title(it)}》" } ?: "书架"
                    append("- ").append(about).append("：").append(clip(ms.first().second.content, 40)).append("（").append(ms.size).append(" 问）\n")
                }
                append('\n')
            }
            val sug = suggestions(u, a, 1)
            if (sug.isNotEmpty()) { append("## 明天可以\n\n"); sug.forEach { append("- ").append(it).append('\n') } }
        }.trim()
    }
}

private fun ReportRec.toItem() = ReportItem(id, date, title, summary, conversations, books, excerpts, "day", isRead, createTime)

fun StubServer.reportRoutes(r: Req): Resp? {
    val u = user(r)
    ensureDaily(u)
    val mine = store.reports.filter { it.userId == u.id }
    if (r.method == "GET" && r.seg.size == 1) {
        val list = mine.filter { !r.qBool("only_unread") || !it.isRead }.sortedByDescending { it.date }
        return ok(paged(list.map { it.toItem() }, r.page(), r.size()))
    }
    r.on("GET", "reports", "unread-count")?.let { return ok(mapOf("count" to mine.count { !it.isRead })) }
    r.on("GET", "reports", "*")?.let { (id) ->
        val rep = mine.firstOrNull { it.id == id.idOr404("日报") } ?: fail(404, "日报不存在")
        rep.isRead = true
        return ok(ReportDetail(rep.id, rep.date, rep.title, rep.summary, rep.conversations, rep.books, rep.excerpts, "day", true, rep.createTime, rep.content))
    }
    return null
}

// ── weekly / monthly insight reports ──
// Their content is report HTML in the shape the app's ReportText parses: a hero (class rp-hero: rp-ribbon,
// eyebrow, h1, sub, byline), sections under rp-body (rp-sec-tag, h2, an rp-info-bar of cells with label and
// value, a <small> note, rp-overview, rp-note-card with nc-title, nc-badge excerpt|global, rp-note-body) and an
// rp-footer of <p> lines.

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

private fun StringBuilder.cell(label: String, value: String, note: String = "") {
    append("<div class=\"cell\"><span class=\"label\">").append(esc(label)).append("</span><span class=\"value\">").append(esc(value))
    if (note.isNotBlank()) append("<small>").append(esc(note)).append("</small>")
    append("</span></div>")
}

private fun StringBuilder.noteCard(title: String, badge: String, kind: String, body: String) {
    append("<div class=\"rp-note-card\"><div class=\"nc-head\"><span class=\"nc-title\">").append(esc(title)).append("</span>")
    if (badge.isNotBlank()) append("<span class=\"nc-badge ").append(kind).append("\">").append(esc(badge)).append("</span>")
    append("</div><div class=\"rp-note-body\">").append(body).append("</div></div>\n")
}

/** The change against the period before; the unit follows a number only. */
private fun delta(now: Int, before: Int, unit: String) = when {
    now > before -> "比上期多 ${now - before} $unit"
    now < before -> "比上期少 ${before - now} $unit"
    else -> "与上期持平"
}

private fun StubServer.insightHtml(
    rep: InsightRec, a: Activity, days: Int, active: Int, finished: List<String>, thoughts: Int,
    tags: List<Pair<String, Int>>, prev: Activity,
): String = buildString {
    val week = rep.type == "week"
    var n = 0
    fun section(tag: String, title: String, body: StringBuilder.() -> Unit) {
        append("<section><span class=\"rp-sec-tag\">").append("%02d".format(++n)).append(" · ").append(esc(tag)).append("</span>")
        append("<h2>").append(esc(title)).append("</h2>\n")
        body()
        append("</section>\n")
    }
    append("<article class=\"rp\">\n<header class=\"rp-hero\"><div class=\"rp-ribbon\">").append(if (week) "周报" else "月报").append("</div>")
    append("<p class=\"eyebrow\">").append(if (week) "FENROZA WEEKLY" else "FENROZA MONTHLY").append("</p>")
    append("<h1>").append(esc(rep.title)).append("</h1>")
    append("<p class=\"sub\">").append(rep.start).append(" ~ ").append(rep.end).append("</p>")
    append("<p class=\"byline\">由你的阅读记录、摘录与对话整理</p></header>\n<main class=\"rp-body\">\n")
    section("概览", if (week) "这一周的阅读" else "这个月的阅读") {
        append("<div class=\"rp-info-bar\">")
        cell("阅读时长", "${a.minutes} 分钟", delta(a.minutes, prev.minutes, "分钟"))
        cell("活跃天数", "$active 天", "共 $days 天")
        cell("阅读页数", "${a.pages} 页")
        cell("读完", "${finished.size} 本")
        cell("新增摘录", "${a.exs.size} 条", delta(a.exs.size, prev.exs.size, "条"))
        cell("对话", "${a.convCount} 次", delta(a.convCount, prev.convCount, "次"))
        append("</div>\n<p class=\"rp-overview\">").append(days).append(" 天里有 ").append(active).append(" 天在读")
        if (active > 0) append("，活跃日平均 ").append(a.minutes / active).append(" 分钟")
        append("；").append(a.exs.size).append(" 条摘录里 ").append(thoughts).append(" 条写了想法")
        if (finished.isNotEmpty()) append("；读完了").append(esc(finished.joinToString("、") { "《$it》" }))
        append("。</p>\n")
    }
    if (a.bookIds().isNotEmpty()) section("书目", "读了什么") {
        a.bookIds().map { id -> Triple(id, a.recs.filter { it.bookId == id }, a.exs.count { it.bookId == id }) }
            .sortedByDescending { it.second.sumOf { r -> r.duration } }
            .forEachIndexed { i, (id, recs, count) ->
                noteCard("《${title(id)}》", if (i == 0 && recs.isNotEmpty()) "主读" else "", "global",
                    "<ul><li>阅读 ${recs.sumOf { it.duration }} 分钟（${recs.size} 次），${recs.sumOf { it.pages }} 页</li><li>摘录 $count 条</li></ul>")
            }
    }
    if (tags.isNotEmpty()) section("主题", "关注的主题") {
        append("<p class=\"rp-overview\">").append(esc(tags.joinToString("、") { "${it.first}（${it.second} 次）" })).append("</p>\n")
    }
    val best = a.exs.filter { it.reflection.isNotBlank() }.sortedByDescending { it.reflection.length }
    if (best.isNotEmpty()) section("想法", "值得回看的想法") {
        val shown = best.take(2)
        shown.forEachIndexed { i, e ->
            // the last card notes how many were left out
            val more = if (i == shown.lastIndex && best.size > 2) "<p class=\"rp-note-truncated\">另有 ${best.size - 2} 条想法未列出</p>" else ""
            noteCard("《${title(e.bookId)}》" + (e.pageNum?.let { " 第 $it 页" }.orEmpty()), "摘录", "excerpt",
                "<blockquote>${esc(e.content.trim()).replace("\n", "<br>")}</blockquote><p>想法：${esc(e.reflection.trim())}</p>$more")
        }
    }
    append("</main>\n<footer class=\"rp-footer\"><p>FenroZa 阅读").append(if (week) "周报" else "月报").append("</p><p>")
        .append(rep.start).append(" ~ ").append(rep.end).append("</p></footer>\n</article>")
}

private fun periodOf(type: String, d: LocalDate): Pair<LocalDate, LocalDate> =
    if (type == "week") d.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
    else d.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }

private fun StubServer.ensureInsight(u: UserRec) {
    val dates = activeDays(u).map { LocalDate.parse(it) }
    for (type in listOf("week", "month")) {
        for ((start, end) in dates.map { periodOf(type, it) }.distinct()) {
            val s = start.toString()
            val e = end.toString()
            val a = activity(u, s, e)
            val rep = store.insightReports.firstOrNull { it.userId == u.id && it.type == type && it.start == s }
                ?: InsightRec(store.nextId("insight"), u.id, type, s, e, now()).also { store.insightReports += it }
            if (rep.fingerprint == a.fingerprint) continue
            rep.fingerprint = a.fingerprint
            fillInsight(u, rep, a, start, end)
        }
    }
}

private fun StubServer.fillInsight(u: UserRec, rep: InsightRec, a: Activity, start: LocalDate, end: LocalDate) {
    val week = rep.type == "week"
    val unit = if (week) "本周" else "本月"
    val prevStart = if (week) start.minusWeeks(1) else start.minusMonths(1)
    val prev = activity(u, prevStart.toString(), start.minusDays(1).toString())
    val days = (minOf(end, today()).toEpochDay() - start.toEpochDay() + 1).toInt() // days elapsed so far
    val active = a.recs.map { dayOf(it.start) }.distinct().size
    val finished = store.shelfOf(u).filter { it.status == "done" && dayOf(it.finishTime).let { d -> d >= rep.start && d <= rep.end } }
    val thoughts = a.exs.count { it.reflection.isNotBlank() }
    rep.title = if (week) "${start.get(IsoFields.WEEK_BASED_YEAR)}年第${start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}周 阅读周报"
    else "${start.year}年${start.monthValue}月 阅读月报"
    rep.date = minOf(end, today()).toString()
    rep.preview = "${unit}阅读 ${a.minutes} 分钟 · 活跃 $active 天 · 摘录 ${a.exs.size} 条 · 读完 ${finished.size} 本"
    val tags = (a.bookIds().flatMap { store.book(it)?.tags.orEmpty() } + a.exs.flatMap { it.tags }.filter(::visibleTag))
        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(5)
    rep.content = insightHtml(rep, a, days, active, finished.map { title(it.bookId) }, thoughts, tags.map { it.key to it.value }, prev)
    rep.suggest = suggestions(u, a, days).joinToString("\n") { "- $it" }
}

private fun InsightRec.meta() = InsightReportMeta(title, start, end)

fun StubServer.insightReportRoutes(r: Req, u: UserRec): Resp? {
    ensureInsight(u)
    val mine = store.insightReports.filter { it.userId == u.id }
    r.on("GET", "portrait", "insight-reports")?.let {
        val type = r.q("report_type")
        val list = mine.filter { type == null || it.type == type }.sortedWith(compareByDescending<InsightRec> { it.start }.thenBy { it.type })
        return ok(paged(list.map { InsightReportItem(it.id, it.type, it.date, it.preview, it.suggest, it.meta(), it.isRead, it.createTime) }, r.page(), r.size()))
    }
    r.on("GET", "portrait", "insight-unread-count")?.let { return ok(mapOf("count" to mine.count { !it.isRead })) }
    r.on("GET", "portrait", "insight-reports", "*")?.let { (id) ->
        val rep = mine.firstOrNull { it.id == id.idOr404("报告") } ?: fail(404, "报告不存在")
        rep.isRead = true
        return ok(InsightReportDetail(rep.id, rep.type, rep.date, rep.preview, rep.content, rep.suggest, rep.meta(), true, rep.createTime))
    }
    return null
}
