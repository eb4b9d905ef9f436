// Stand-in for the FenroZa app's backend, which can't be had here.
// Reports: daily reports (one per day with reading records, excerpts or chats) and weekly/monthly
// insight reports, written as Markdown from the user's data when they are listed.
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
    fun delta(now: Int, before: Int) = when {
        now > before -> "比上期多 ${now - before}"
        now < before -> "比上期少 ${before - now}"
        else -> "与上期持平"
    }
    rep.content = buildString {
        append("# ").append(rep.title).append("\n\n")
        append("## 概览\n\n")
        append("- 阅读 ").append(a.minutes).append(" 分钟，").append(days).append(" 天里有 ").append(active).append(" 天在读")
        if (active > 0) append("，活跃日平均 ").append(a.minutes / active).append(" 分钟")
        append("\n- 读了 ").append(a.pages).append(" 页，读完 ").append(finished.size).append(" 本")
        if (finished.isNotEmpty()) append("：").append(finished.joinToString("、") { "《${title(it.bookId)}》" })
        append("\n- 新增摘录 ").append(a.exs.size).append(" 条，其中 ").append(thoughts).append(" 条写了想法\n")
        append("- 对话 ").append(a.convCount).append(" 次\n\n")
        if (a.bookIds().isNotEmpty()) { append("## 读了什么\n\n"); bookTable(this@fillInsight, a); append('\n') }
        if (tags.isNotEmpty()) {
            append("## 关注的主题\n\n")
            tags.forEach { append("- ").append(it.key).append("（").append(it.value).append(" 次）\n") }
            append('\n')
        }
        append("## 与上期相比\n\n")
        append("- 阅读时长 ").append(a.minutes).append(" 分钟，").append(delta(a.minutes, prev.minutes)).append(" 分钟\n")
        append("- 摘录 ").append(a.exs.size).append(" 条，").append(delta(a.exs.size, prev.exs.size)).append(" 条\n")
        append("- 对话 ").append(a.convCount).append(" 次，").append(delta(a.convCount, prev.convCount)).append(" 次\n\n")
        val best = a.exs.filter { it.reflection.isNotBlank() }.sortedByDescending { it.reflection.length }.take(2)
        if (best.isNotEmpty()) { append("## 值得回看的想法\n\n"); excerptQuotes(this@fillInsight, best) }
    }.trim()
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
