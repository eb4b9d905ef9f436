// Stand-in for the FenroZa app's backend, which can't be had here.
// The in-memory data (users, books, shelf, records, excerpts, chats, reports, ebooks) and small helpers.
package com.fenroza.stub

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory records for users, codes, tokens, books, shelf entries, reading records, excerpts,
 * conversations, reports, ebooks and reading progress, all held in the lists and maps of one
 * Store. Store's nextId keeps one counter per kind, so ids start at 1 and count up separately for
 * each kind, and its lookup helpers scan those lists by user or book id. The free functions write
 * times as local "yyyy-MM-ddTHH:mm:ss" strings and parse several layouts, falling back to midnight
 * of the date. They also filter and split tags, and build search keys from Han character pairs and
 * latin words of two or more characters, minus stop keys, for a plain overlap count.
 */
class UserRec(
    val id: Long,
    var email: String,
    var nickname: String,
    var salt: String,
    var hash: String,
    val uuid: String,
    val createTime: String,
) {
    var avatar: String? = null
    var yearTarget: Int = 12
    var wereadKey: String? = null
    var syncRunning = false
    var syncStartedAt: String? = null
    var syncFinishedAt: String? = null
    var syncModules: WereadSyncModules? = null
}

class CodeRec(val code: String, val purpose: String, val expiresAt: Long)
class TokenRec(val userId: Long, val expiresAt: Long)

class BookRec(
    val id: Long,
    var title: String,
    var author: String,
    var isbn: String?,
    var publisher: String?,
    var publishDate: String?,
    var pages: Int?,
    var score: Double?,
    var desc: String?,
    var authorIntro: String?,
    var tags: List<String>,
    var source: String,
    val ownerId: Long? = null,
) {
    var cover: String? = null // path on this server, made absolute when sent
    var ebookText: String? = null
}

class ShelfRec(val id: Long, val userId: Long, val bookId: Long, var status: String, val addTime: String) {
    var customTags: List<String> = emptyList()
    var lastReadTime: String? = null
    var currentPage: Int = 0
    var finishTime: String? = null
}

class RecordRec(
    val id: Long, val userId: Long, val shelfId: Long, val bookId: Long,
    val start: String, val end: String, val pages: Int, val duration: Int, val source: String = "local",
)

class ExcerptRec(val id: Long, val userId: Long, val bookId: Long, var content: String, val createTime: String) {
    var reflection: String = ""
    var pageNum: String? = null
    var tags: List<String> = emptyList()
    var kind: String = "note"
    var updateTime: String = createTime
    var source: String = "app"
}

class MessageRec(val id: Long, val role: String, var content: String, val time: String)

class ConvRec(val id: Long, val userId: Long, var chatType: String, var bookId: Long?, var excerptId: Long?, val createTime: String) {
    var title: String = ""
    var updateTime: String = createTime
    val messages = mutableListOf<MessageRec>()
}

class ReportRec(val id: Long, val userId: Long, val date: String, val createTime: String) {
    var fingerprint = ""
    var title = ""
    var summary = ""
    var content = ""
    var conversations = 0
    var books = 0
    var excerpts = 0
    var isRead = false
}

class InsightRec(val id: Long, val userId: Long, val type: String, val start: String, val end: String, val createTime: String) {
    var fingerprint = ""
    var date = ""
    var preview = ""
    var content = ""
    var suggest = ""
    var title = ""
    var isRead = false
}

class EbookRec(val id: Long, val bookId: Long, val fileName: String, val bytes: ByteArray, val createTime: String)

class ProgressRec(
    val percentage: Double, val cfi: String?, val chapterTitle: String, val chapterIndex: Int?,
    val charOffset: Int?, val updateTime: String,
)

class PortraitState(var data: PortraitData, var fingerprint: String)

/** Everything the server holds. Guarded by synchronizing on the Store itself. */
class Store {
    private val counters = HashMap<String, Long>()
    fun nextId(kind: String): Long = (counters[kind] ?: 0L).plus(1).also { counters[kind] = it }

    val users = mutableListOf<UserRec>()
    val codes = HashMap<String, CodeRec>()          // "email|purpose" -> code
    val lastCodes = ConcurrentHashMap<String, String>()
    val access = HashMap<String, TokenRec>()
    val refresh = HashMap<String, TokenRec>()
    val books = mutableListOf<BookRec>()
    val shelf = mutableListOf<ShelfRec>()
    val records = mutableListOf<RecordRec>()
    val excerpts = mutableListOf<ExcerptRec>()
    val conversations = mutableListOf<ConvRec>()
    val reports = mutableListOf<ReportRec>()
    val insightReports = mutableListOf<InsightRec>()
    val portraits = HashMap<Long, PortraitState>()
    val ebooks = mutableListOf<EbookRec>()
    val progress = HashMap<Pair<Long, Long>, ProgressRec>()  // (userId, bookId)
    /** Static files served without auth: path (e.g. "/static/covers/1.png") -> (content type, bytes). */
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    fun book(id: Long) = books.firstOrNull { it.id == id }
    fun shelfOf(u: UserRec) = shelf.filter { it.userId == u.id }
    fun shelfEntry(u: UserRec, bookId: Long) = shelf.firstOrNull { it.userId == u.id && it.bookId == bookId }
    fun recordsOf(u: UserRec) = records.filter { it.userId == u.id }
    fun excerptsOf(u: UserRec) = excerpts.filter { it.userId == u.id }
    fun convsOf(u: UserRec) = conversations.filter { it.userId == u.id }
    fun minutesOn(shelfId: Long) = records.filter { it.shelfId == shelfId }.sumOf { it.duration }
}

// ── time ──
val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
fun now(): String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(TIME)
fun today(): LocalDate = LocalDate.now()
fun dayOf(t: String?): String = t?.take(10).orEmpty()

/** Parses "yyyy-MM-ddTHH:mm[:ss][.fff][offset]" or "yyyy-MM-dd HH:mm:ss" as local time. */
fun parseTime(s: String?): LocalDateTime? {
    if (s.isNullOrBlank()) return null
    val t = s.trim().replace(' ', 'T')
    return runCatching { LocalDateTime.parse(t.take(19), TIME) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(t.take(16) + ":00", TIME) }.getOrNull()
        ?: runCatching { LocalDate.parse(t.take(10)).atStartOfDay() }.getOrNull()
}

// ── text ──
/** Tags the app hides (internal ones). */
fun visibleTag(t: String): Boolean {
    val s = t.trim().removePrefix("#").lowercase()
    return s.isNotEmpty() && !s.startsWith("__") && !s.startsWith("weread") && !s.startsWith("source:") && s != "extracted"
}

fun cleanTags(v: List<String>): List<String> =
    v.flatMap { it.split(',', '，', '\n') }.map { it.trim().removePrefix("#").trim() }.filter { it.isNotEmpty() }.distinct()

/** Search keys of a text: CJK character pairs and latin words, for a plain overlap score. */
fun keysOf(text: String): Set<String> {
    val out = HashSet<String>()
    val cjk = StringBuilder()
    val word = StringBuilder()
    fun flushCjk() {
        for (i in 0 until cjk.length - 1) out += cjk.substring(i, i + 2)
        if (cjk.length == 1) out += cjk.toString()
        cjk.clear()
    }
    fun flushWord() {
        if (word.length >= 2) out += word.toString().lowercase()
        word.clear()
    }
    for (c in text) {
        when {
            Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN -> { flushWord(); cjk.append(c) }
            c.isLetterOrDigit() -> { flushCjk(); word.append(c) }
            else -> { flushCjk(); flushWord() }
        }
    }
    flushCjk(); flushWord()
    return out - STOP_KEYS
}

private val STOP_KEYS = setOf("什么", "怎么", "为什", "这个", "那个", "一下", "可以", "我的", "你的", "我们", "是不", "不是", "这本", "本书", "这段", "有没", "没有", "一个", "如何", "哪些", "吗", "呢", "的", "了", "是")

fun overlap(a: Set<String>, text: String): Int = if (a.isEmpty()) 0 else keysOf(text).count { it in a }

fun clip(s: String, n: Int): String = s.trim().replace('\n', ' ').let { if (it.length > n) it.take(n) + "…" else it }

fun round2(d: Double) = Math.round(d * 100) / 100.0
fun round1(d: Double) = Math.round(d * 10) / 10.0

fun statusLabel(s: String) = when (s) { "reading" -> "在读"; "done" -> "已读"; else -> "想读" }
