// Stand-in for the FenroZa app's backend, which can't be had here.
// Excerpts (想法 note / 划线 highlight): list, grouped by book, detail, create/update/delete, import, trend.
package com.fenroza.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun ExcerptRec.summaryText() = content.trim().ifEmpty { reflection.trim() }

fun ExcerptRec.toWire() = Excerpt(id, bookId, summaryText(), tags, pageNum, createTime, updateTime, source, kind)

fun ExcerptRec.toDetail(bookName: String?) = ExcerptDetail(
    id, bookId, summaryText(), tags, pageNum, createTime, updateTime, kind, content, reflection.ifBlank { null },
    buildString {
        if (bookName != null) append("《").append(bookName).append("》").append(pageNum?.let { " 第 $it 页" }.orEmpty()).append("\n\n")
        append(content.trim())
        if (reflection.isNotBlank()) append("\n\n").append(reflection.trim())
    },
)

private fun checkPageNum(p: String?): String? {
    val v = p?.trim()?.removePrefix("p.")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (v.length > 20) fail(400, "页码太长")
    return v
}

private fun checkKind(k: String?): String = when (val v = k?.trim()?.lowercase()) {
    null, "" -> "note"
    "note", "highlight" -> v
    else -> fail(400, "摘录类型只能是 note 或 highlight")
}

private fun StubServer.ownExcerpt(u: UserRec, id: String) =
    store.excerpts.firstOrNull { it.id == id.idOr404("摘录") && it.userId == u.id } ?: fail(404, "摘录不存在")

fun StubServer.excerptRoutes(r: Req): Resp? {
    val u = user(r)
    val seg = r.seg.size
    if (r.method == "GET" && seg == 1) {
        var list = store.excerptsOf(u)
        r.qLong("book_id")?.let { b -> list = list.filter { it.bookId == b } }
        (r.q("kind") ?: r.q("type"))?.let { k -> list = list.filter { it.kind == k } }
        r.q("tag")?.let { t -> list = list.filter { t.removePrefix("#") in it.tags } }
        r.q("keyword")?.trim()?.lowercase()?.let { k ->
            list = list.filter { it.content.lowercase().contains(k) || it.reflection.lowercase().contains(k) || it.tags.any { t -> t.lowercase().contains(k) } }
        }
        val sorted = list.sortedWith(compareByDescending<ExcerptRec> { it.createTime }.thenByDescending { it.id })
        return ok(paged(sorted.map { it.toWire() }, r.page(), r.size()))
    }
    r.on("GET", "excerpts", "grouped")?.let {
        var list = store.excerptsOf(u)
        r.q("keyword")?.trim()?.lowercase()?.let { k ->
            list = list.filter { e ->
                e.content.lowercase().contains(k) || e.reflection.lowercase().contains(k) ||
                    store.book(e.bookId)?.title?.lowercase()?.contains(k) == true
            }
        }
        val groups = list.groupBy { it.bookId }.map { (bid, es) ->
            val b = store.book(bid)
            ExcerptGroup(bid, b?.title, b?.author?.ifBlank { null }, r.abs(b?.cover), es.count { it.kind != "highlight" },
                es.count { it.kind == "highlight" }, es.count { it.reflection.isNotBlank() }, es.maxOf { it.updateTime })
        }.sortedByDescending { it.lastTime }
        return ok(paged(groups, r.page(), r.size()))
    }
    r.on("GET", "excerpts", "stats", "trend")?.let {
        val days = r.qInt("days", 365).coerceIn(1, 3660)
        val from = today().minusDays(days - 1L).toString()
        val inWindow = store.excerptsOf(u).filter { dayOf(it.createTime) >= from }
        val byDay = inWindow.groupingBy { dayOf(it.createTime) }.eachCount()
        val list = (days - 1 downTo 0).map { back -> today().minusDays(back.toLong()).toString().let { ExcerptDay(it, byDay[it] ?: 0) } }
        return ok(list, extra = mapOf(
            "note_total" to JsonPrimitive(inWindow.count { it.kind != "highlight" }),
            "highlight_total" to JsonPrimitive(inWindow.count { it.kind == "highlight" }),
        ))
    }
    r.on("POST", "excerpts", "import")?.let { return ok(importExcerpts(u, r.body)) }
    r.on("GET", "excerpts", "*")?.let { (id) ->
        val e = ownExcerpt(u, id)
        return ok(e.toDetail(store.book(e.bookId)?.title))
    }
    if (r.method == "POST" && seg == 1) {
        val b = r.body
        val bookId = b.long("book_id") ?: fail(400, "请选择摘录所属的书")
        store.book(bookId)?.takeIf { it.ownerId == null || it.ownerId == u.id } ?: fail(404, "书籍不存在")
        val content = b.text("content") ?: fail(400, "摘录内容不能为空")
        if (content.length > 5000) fail(400, "摘录内容不能超过 5000 字")
        val e = ExcerptRec(store.nextId("excerpt"), u.id, bookId, content, now())
        e.reflection = b.str("reflection")?.trim().orEmpty()
        e.pageNum = checkPageNum(b.str("page_num"))
        e.tags = cleanTags(b.strList("tags").orEmpty()).take(20)
        e.kind = checkKind(b.str("kind"))
        store.excerpts += e
        return ok(e.toWire(), "已保存")
    }
    r.on("PUT", "excerpts", "*")?.let { (id) ->
        val e = ownExcerpt(u, id)
        val b = r.body
        if (b.has("content")) e.content = b.text("content") ?: fail(400, "摘录内容不能为空")
        if (b.containsKey("reflection")) e.reflection = b.str("reflection")?.trim().orEmpty()
        if (b.containsKey("page_num")) e.pageNum = checkPageNum(b.str("page_num"))
        if (b.containsKey("tags")) e.tags = cleanTags(b.strList("tags").orEmpty()).take(20)
        if (b.has("kind")) e.kind = checkKind(b.str("kind"))
        e.updateTime = now()
        return ok(e.toWire(), "已更新")
    }
    r.on("DELETE", "excerpts", "*")?.let { (id) ->
        store.excerpts.remove(ownExcerpt(u, id))
        return okEmpty("已删除")
    }
    return null
}

/** {"books":[{"book_name","author","extracts":[{"original_text","comment"}]}]} → {"imported","skipped"}. */
private fun StubServer.importExcerpts(u: UserRec, body: JsonObject): Map<String, Int> {
    val books = body["books"] as? JsonArray ?: fail(400, "导入内容为空")
    var imported = 0
    var skipped = 0
    for (el in books) {
        val bo = el as? JsonObject ?: continue
        val extracts = (bo["extracts"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        val name = bo.text("book_name")
        if (name == null) { skipped += extracts.size; continue }
        val author = bo.text("author").orEmpty()
        val book = visibleBooks(u).firstOrNull { it.title == name && (author.isEmpty() || it.author.isEmpty() || it.author == author) }
            ?: BookRec(store.nextId("book"), name, author, null, null, null, null, null, null, null, emptyList(), "import", u.id)
                .also { store.books += it }
        if (store.shelfEntry(u, book.id) == null && extracts.isNotEmpty()) {
            store.shelf += ShelfRec(store.nextId("shelf"), u.id, book.id, "reading", now())
        }
        for (x in extracts) {
            val text = x.text("original_text") ?: x.text("content")
            if (text == null || store.excerpts.any { it.userId == u.id && it.bookId == book.id && it.content == text }) { skipped++; continue }
            val e = ExcerptRec(store.nextId("excerpt"), u.id, book.id, text, now())
            e.reflection = x.text("comment").orEmpty()
            e.source = "import"
            store.excerpts += e
            imported++
        }
    }
    return mapOf("imported" to imported, "skipped" to skipped)
}
