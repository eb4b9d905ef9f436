// Stand-in for the FenroZa app's backend, which can't be had here.
// Books (a small shipped catalogue, search, manual add with cover), the shelf, and reading records/stats.
package com.fenroza.stub

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

@Serializable
private class CatalogueEntry(
    val title: String,
    val author: String,
    val isbn: String? = null,
    val publisher: String? = null,
    @SerialName("publish_date") val publishDate: String? = null,
    val pages: Int? = null,
    val score: Double? = null,
    val description: String? = null,
    @SerialName("author_intro") val authorIntro: String? = null,
    val tags: List<String> = emptyList(),
    /** Resource with the text of an ebook (chapters start with "# "), if the book has one. */
    val ebook: String? = null,
)

@OptIn(ExperimentalSerializationApi::class)
private val CATALOGUE_JSON = Json { allowComments = true; ignoreUnknownKeys = true }

fun StubServer.loadCatalogue() {
    val text = StubServer::class.java.getResourceAsStream("/catalogue.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: error("catalogue.json missing from the resources")
    for (e in CATALOGUE_JSON.decodeFromString<List<CatalogueEntry>>(text)) {
        val b = BookRec(store.nextId("book"), e.title, e.author, e.isbn, e.publisher, e.publishDate, e.pages, e.score,
            e.description, e.authorIntro, e.tags, "catalogue")
        b.cover = "/static/covers/book-${b.id}.png"
        store.files[b.cover!!] = "image/png" to coverPng(b.title.hashCode())
        b.ebookText = e.ebook?.let { res ->
            StubServer::class.java.getResourceAsStream("/$res")?.use { it.readBytes().toString(Charsets.UTF_8) }
        }
        store.books += b
    }
}

fun BookRec.toInfo(r: Req) = BookInfo(id, isbn, title, author.ifBlank { null }, publisher, publishDate, pages, score,
    r.abs(cover), desc, authorIntro, tags, source)

fun BookRec.toBook(r: Req) = Book(id, title, author, r.abs(cover), publisher, publishDate, pages, score, desc,
    tags.joinToString(",").ifEmpty { null }, isbn)

private fun isbnKey(s: String) = s.filter { it.isDigit() || it == 'X' || it == 'x' }.uppercase()

/** Books a user may see: the catalogue plus the books they added themselves. */
fun StubServer.visibleBooks(u: UserRec) = store.books.filter { it.ownerId == null || it.ownerId == u.id }

fun StubServer.bookRoutes(r: Req): Resp? {
    val u = user(r)
    r.on("GET", "books", "search")?.let {
        val isbn = r.q("isbn")?.let(::isbnKey)
        val kw = r.q("keyword")?.trim()?.lowercase()
        val found = when {
            !isbn.isNullOrEmpty() -> visibleBooks(u).filter { it.isbn != null && isbnKey(it.isbn!!) == isbn }
            !kw.isNullOrEmpty() -> {
                val words = kw.split(Regex("\\s+")).filter { it.isNotEmpty() }
                visibleBooks(u).map { b ->
                    b to words.sumOf { w ->
                        (if (b.title.lowercase().contains(w)) 4 else 0) + (if (b.author.lowercase().contains(w)) 3 else 0) +
                            (if (b.tags.any { it.lowercase().contains(w) }) 2 else 0) +
                            (if (b.desc.orEmpty().lowercase().contains(w)) 1 else 0) +
                            (if (b.isbn != null && isbnKey(b.isbn!!) == isbnKey(w) && isbnKey(w).length >= 10) 5 else 0)
                    }
                }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
            }
            else -> fail(400, "请输入书名、作者或 ISBN")
        }
        return ok(SearchResult(found.map { it.toInfo(r) }, "local"), if (found.isEmpty()) "没有找到相关书籍" else "")
    }
    r.on("POST", "books", "manual")?.let {
        val b = r.body
        val name = b.text("book_name") ?: fail(400, "请填写书名")
        if (name.length > 100) fail(400, "书名不能超过 100 个字")
        val pages = b.int("pages")?.takeIf { it > 0 }
        if (pages != null && pages > 100000) fail(400, "页数不合理")
        val rec = BookRec(store.nextId("book"), name, b.text("author").orEmpty(), b.text("isbn"), b.text("publisher"),
            b.text("publish_date"), pages, null, b.text("desc"), null, cleanTags(b.strList("tags").orEmpty()), "manual", u.id)
        b.text("cover_base64")?.let { cover ->
            val raw = if (cover.startsWith("data:")) cover.substringAfter(",") else cover
            val bytes = runCatching { Base64.getMimeDecoder().decode(raw) }.getOrElse { fail(400, "封面图片无法解析") }
            val type = sniffImage(bytes) ?: fail(400, "封面需为图片")
            rec.cover = "/static/covers/manual-${rec.id}.${type.substringAfter('/').replace("jpeg", "jpg")}"
            store.files[rec.cover!!] = type to bytes
        }
        store.books += rec
        return ok(rec.toInfo(r), "已添加")
    }
    r.on("GET", "books", "*")?.let { (id) ->
        val b = store.book(id.idOr404("书籍"))?.takeIf { it.ownerId == null || it.ownerId == u.id } ?: fail(404, "书籍不存在")
        return ok(b.toInfo(r))
    }
    return null
}

// ── shelf ──

private val STATUSES = setOf("want", "reading", "done")

fun StubServer.toItem(s: ShelfRec, r: Req): ShelfItem {
    val b = store.book(s.bookId)!!
    val ebookPct = store.progress[s.userId to s.bookId]?.percentage
    val pct = ebookPct ?: b.pages?.takeIf { it > 0 }?.let { (s.currentPage * 100.0 / it).coerceAtMost(100.0) }
    return ShelfItem(s.id, s.bookId, s.status, s.customTags, pct?.let(::round1), s.addTime, s.lastReadTime, s.currentPage, b.toBook(r))
}

private fun StubServer.ownEntry(u: UserRec, id: String) =
    store.shelf.firstOrNull { it.id == id.idOr404("书架条目") && it.userId == u.id } ?: fail(404, "书架中没有这本书")

fun ShelfRec.setStatus(st: String) {
    if (st !in STATUSES) fail(400, "阅读状态只能是 want、reading 或 done")
    if (st == "done" && status != "done") finishTime = now()
    if (st != "done") finishTime = null
    status = st
}

fun StubServer.shelfRoutes(r: Req): Resp? {
    val u = user(r)
    val seg = r.seg.size
    if (r.method == "GET" && seg == 1) {
        var list = store.shelfOf(u)
        r.q("read_status")?.let { st -> list = list.filter { it.status == st } }
        r.q("tag")?.let { t -> list = list.filter { s -> t in s.customTags || t in store.book(s.bookId)!!.tags } }
        r.q("keyword")?.trim()?.lowercase()?.let { k ->
            list = list.filter { s -> store.book(s.bookId)!!.let { it.title.lowercase().contains(k) || it.author.lowercase().contains(k) } }
        }
        val byLast = r.q("sort_by") == "last_read_time"
        val sorted = list.sortedWith(compareBy<ShelfRec>({ if (byLast) it.lastReadTime ?: "" else it.addTime }, { it.id }))
        val ordered = if (r.q("sort_order") == "asc") sorted else sorted.reversed()
        return ok(paged(ordered.map { toItem(it, r) }, r.page(), r.size()))
    }
    r.on("GET", "shelf", "stats")?.let {
        val l = store.shelfOf(u)
        return ok(ShelfStats(l.count { it.status == "want" }, l.count { it.status == "reading" }, l.count { it.status == "done" }, l.size))
    }
    if (r.method == "POST" && seg == 1) {
        val bookId = r.body.long("book_id") ?: fail(400, "缺少 book_id")
        val book = store.book(bookId)?.takeIf { it.ownerId == null || it.ownerId == u.id } ?: fail(404, "书籍不存在")
        store.shelfEntry(u, book.id)?.let { return ok(toItem(it, r), "该书已在书架中") }
        val s = ShelfRec(store.nextId("shelf"), u.id, book.id, "want", now())
        s.setStatus(r.body.text("read_status") ?: "want")
        store.shelf += s
        return ok(toItem(s, r), "已加入书架")
    }
    r.on("GET", "shelf", "*")?.let { (id) -> return ok(toItem(ownEntry(u, id), r)) }
    r.on("PUT", "shelf", "*")?.let { (id) ->
        val s = ownEntry(u, id)
        val b = r.body
        b.text("read_status")?.let { s.setStatus(it) }
        if (b.has("current_page")) {
            val p = b.int("current_page") ?: fail(400, "页码需为整数")
            val max = store.book(s.bookId)!!.pages
            if (p < 0) fail(400, "页码不能为负数")
            if (max != null && p > max) fail(400, "页码超过了全书的 $max 页")
            s.currentPage = p
        }
        if (b.containsKey("custom_tags")) s.customTags = cleanTags(b.strList("custom_tags").orEmpty()).take(20)
        return ok(toItem(s, r), "已更新")
    }
    r.on("DELETE", "shelf", "*")?.let { (id) ->
        store.shelf.remove(ownEntry(u, id))
        return okEmpty("已移出书架")
    }
    return null
}

// ── records ──

fun StubServer.toWire(x: RecordRec, r: Req) =
    ReadRecord(x.id, x.shelfId, x.start, x.end, x.pages, x.duration, store.book(x.bookId)?.toBook(r))

fun StubServer.durationStats(u: UserRec, from: LocalDate): DurationStats {
    val f = from.toString()
    val recs = store.recordsOf(u).filter { dayOf(it.start) >= f }
    val shelf = store.shelfOf(u)
    val year = today().year.toString()
    return DurationStats(
        totalDuration = recs.sumOf { it.duration },
        totalPages = recs.sumOf { it.pages },
        booksDone = shelf.count { it.status == "done" && dayOf(it.finishTime) >= f },
        booksReading = recs.map { it.bookId }.distinct().size,
        activeDays = recs.map { dayOf(it.start) }.distinct().size,
        wereadDuration = recs.filter { it.source == "weread" }.sumOf { it.duration },
        yearReadCount = shelf.count { it.status == "done" && it.finishTime?.startsWith(year) == true },
        yearReadTarget = u.yearTarget,
    )
}

fun StubServer.trend(u: UserRec, days: Int): List<TrendDay> {
    val n = days.coerceIn(1, 3660)
    val byDay = store.recordsOf(u).groupBy { dayOf(it.start) }
    return (n - 1 downTo 0).map { back ->
        val d = today().minusDays(back.toLong()).toString()
        val recs = byDay[d].orEmpty()
        val local = recs.filter { it.source != "weread" }.sumOf { it.duration }
        val we = recs.filter { it.source == "weread" }.sumOf { it.duration }
        TrendDay(d, local + we, local, we)
    }
}

fun StubServer.recordRoutes(r: Req): Resp? {
    val u = user(r)
    if (r.method == "GET" && r.seg.size == 1) {
        var list = store.recordsOf(u)
        r.qLong("user_book_id")?.let { sid -> list = list.filter { it.shelfId == sid } }
        val sorted = list.sortedWith(compareByDescending<RecordRec> { it.start }.thenByDescending { it.id })
        return ok(paged(sorted.map { toWire(it, r) }, r.page(), r.size()))
    }
    if (r.method == "POST" && r.seg.size == 1) {
        val b = r.body
        val sid = b.long("user_book_id") ?: fail(400, "请选择一本书架上的书")
        val s = store.shelf.firstOrNull { it.id == sid && it.userId == u.id } ?: fail(404, "书架中没有这本书")
        val start = parseTime(b.str("start_time")) ?: fail(400, "开始时间格式不正确")
        val end = parseTime(b.str("end_time")) ?: fail(400, "结束时间格式不正确")
        if (end.isBefore(start)) fail(400, "结束时间不能早于开始时间")
        val seconds = java.time.Duration.between(start, end).seconds
        if (seconds > 24 * 3600) fail(400, "单次阅读不能超过 24 小时")
        val pages = b.int("read_pages") ?: 0
        if (pages < 0 || pages > 5000) fail(400, "阅读页数不合理")
        if (seconds < 60 && pages == 0) fail(400, "请填写阅读时长或页数")
        val rec = RecordRec(store.nextId("record"), u.id, s.id, s.bookId, start.format(TIME), end.format(TIME), pages, ((seconds + 30) / 60).toInt())
        store.records += rec
        if (s.lastReadTime == null || rec.end > s.lastReadTime!!) s.lastReadTime = rec.end
        // The record screen promises the pages are added to the book's current page.
        if (pages > 0) s.currentPage = (s.currentPage + pages).let { p -> store.book(s.bookId)?.pages?.let(p::coerceAtMost) ?: p }
        if (s.status == "want") s.setStatus("reading")
        return ok(toWire(rec, r), "已记录")
    }
    r.on("GET", "records", "weekly")?.let { return ok(durationStats(u, today().with(DayOfWeek.MONDAY))) }
    r.on("GET", "records", "monthly")?.let { return ok(durationStats(u, today().withDayOfMonth(1))) }
    r.on("GET", "records", "year-stats")?.let { return ok(durationStats(u, today().withDayOfYear(1))) }
    r.on("GET", "records", "trend")?.let { return ok(trend(u, r.qInt("days", 30))) }
    return null
}

// ── generated covers: a plain PNG per catalogue book, coloured from its title ──

fun coverPng(seed: Int): ByteArray {
    val w = 120
    val h = 168
    val hue = ((seed and 0x7fffffff) % 360).toDouble()
    val bg = hsv(hue, 0.45, 0.55)
    val band = hsv(hue, 0.18, 0.93)
    val spine = hsv(hue, 0.55, 0.38)
    val raw = ByteArrayOutputStream()
    for (y in 0 until h) {
        raw.write(0)
        for (x in 0 until w) {
            val c = when {
                x < 9 -> spine
                y in 96..122 && x in 20..108 -> band
                y in 28..31 && x in 24..104 -> band
                else -> bg
            }
            raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255)
        }
    }
    val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val t = type.toByteArray(Charsets.ISO_8859_1)
        out.write(int4(data.size)); out.write(t); out.write(data)
        val crc = CRC32().apply { update(t); update(data) }
        out.write(int4(crc.value.toInt()))
    }
    chunk("IHDR", int4(w) + int4(h) + byteArrayOf(8, 2, 0, 0, 0))
    chunk("IDAT", idat)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

private fun int4(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

private fun hsv(h: Double, s: Double, v: Double): Int {
    val c = v * s
    val x = c * (1 - Math.abs((h / 60) % 2 - 1))
    val m = v - c
    val (r, g, b) = when ((h / 60).toInt()) {
        0 -> Triple(c, x, 0.0); 1 -> Triple(x, c, 0.0); 2 -> Triple(0.0, c, x)
        3 -> Triple(0.0, x, c); 4 -> Triple(x, 0.0, c); else -> Triple(c, 0.0, x)
    }
    fun ch(d: Double) = ((d + m) * 255).toInt().coerceIn(0, 255)
    return (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
}
