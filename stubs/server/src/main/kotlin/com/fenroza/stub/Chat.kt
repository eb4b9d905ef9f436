// Stand-in for the FenroZa app's backend, which can't be had here.
// Chat: conversations and the server-sent-event stream. Where the real backend asks an AI model, this
// one writes a plain answer from what the conversation names: the excerpt and its reflection, the
// book and its excerpts, or the user's shelf; both messages are stored.
package com.fenroza.stub

import java.io.IOException
import java.io.OutputStream
import java.time.LocalDateTime

/**
 * Serves the user's conversation list, creation, lookup, deletion and three streaming endpoints. A
 * posted message is checked and stored before any output, and the reply is built from the user's
 * stored excerpts, book and shelf data rather than by calling any model. It is then sent as
 * "data:" event chunks in this order: reasoning lines, a reasoning-end marker, 12-character answer
 * pieces and a done marker. Any answer text already sent is saved as the assistant message, even
 * when the client disconnects midway.
 */
private val CHAT_TYPES = setOf("global", "book", "excerpt")

fun ConvRec.toWire(withMessages: Boolean) = Conversation(
    id, title, chatType, bookId, excerptId, createTime, updateTime, messages.size, "active",
    if (withMessages) messages.map { ChatMessage(it.id, it.role, it.content, it.time) } else emptyList(),
)

private fun StubServer.ownConv(u: UserRec, id: String) =
    store.conversations.firstOrNull { it.id == id.idOr404("会话") && it.userId == u.id } ?: fail(404, "会话不存在")

fun StubServer.chatRoutes(r: Req): Resp? {
    val u = user(r)
    r.on("GET", "chat", "conversations")?.let {
        var list = store.convsOf(u)
        r.q("chat_type")?.let { t -> list = list.filter { it.chatType == t } }
        r.q("status")?.let { s -> if (s != "active") list = emptyList() }
        r.qInt("days", 0).takeIf { it > 0 }?.let { d ->
            val from = LocalDateTime.now().minusDays(d.toLong()).format(TIME)
            list = list.filter { it.updateTime >= from }
        }
        val sorted = list.sortedWith(compareByDescending<ConvRec> { it.updateTime }.thenByDescending { it.id })
        return ok(paged(sorted.map { it.toWire(false) }, r.page(), r.size()))
    }
    r.on("POST", "chat", "conversations")?.let {
        val b = r.body
        var excerptId = b.long("excerpt_id")?.takeIf { it > 0 }
        var bookId = b.long("book_id")?.takeIf { it > 0 }
        excerptId?.let { eid ->
            val e = store.excerpts.firstOrNull { it.id == eid && it.userId == u.id } ?: fail(404, "摘录不存在")
            if (bookId == null) bookId = e.bookId
        }
        bookId?.let { bid -> store.book(bid)?.takeIf { it.ownerId == null || it.ownerId == u.id } ?: fail(404, "书籍不存在") }
        val type = b.text("chat_type") ?: if (excerptId != null) "excerpt" else if (bookId != null) "book" else "global"
        if (type !in CHAT_TYPES) fail(400, "会话类型只能是 global、book 或 excerpt")
        if (type == "excerpt" && excerptId == null) fail(400, "摘录会话需要 excerpt_id")
        if (type == "book" && bookId == null) fail(400, "书籍会话需要 book_id")
        if (type == "global") { bookId = null; excerptId = null }
        val c = ConvRec(store.nextId("conv"), u.id, type, bookId, if (type == "excerpt") excerptId else null, now())
        // A book or excerpt chat is titled with its book in 《》 (the app reads the name back from it);
        // a global chat stays untitled, and the app titles it from its first message.
        c.title = b.text("title")?.take(60) ?: bookId?.let { id -> "《${store.book(id)!!.title}》" + if (type == "excerpt") "摘抄" else "伴读" }.orEmpty()
        store.conversations += c
        return ok(c.toWire(true))
    }
    r.on("GET", "chat", "conversations", "*")?.let { (id) -> return ok(ownConv(u, id).toWire(true)) }
    r.on("DELETE", "chat", "conversations", "*")?.let { (id) ->
        store.conversations.remove(ownConv(u, id))
        return okEmpty("已删除")
    }
    r.on("POST", "chat", "stream")?.let { return stream(u, r, r.body.long("conversation_id")) }
    r.on("POST", "chat", "conversations", "*", "stream")?.let { (id) -> return stream(u, r, id.toLongOrNull()) }
    r.on("POST", "chat", "conversations", "*", "messages")?.let { (id) -> return stream(u, r, id.toLongOrNull()) }
    return null
}

/** Checks the request (plain HTTP errors before streaming), stores the user message, then streams the reply. */
private fun StubServer.stream(u: UserRec, r: Req, convId: Long?): Resp {
    val b = r.body
    val c = store.conversations.firstOrNull { it.id == convId && it.userId == u.id } ?: fail(404, "会话不存在", 404)
    val message = (b.text("message") ?: b.text("content")) ?: fail(400, "消息不能为空", 400)
    if (message.length > 4000) fail(400, "消息不能超过 4000 字", 400)
    if (c.bookId == null) b.long("book_id")?.takeIf { it > 0 && store.book(it) != null }?.let { c.bookId = it }
    if (c.excerptId == null && c.chatType == "excerpt") b.long("excerpt_id")?.takeIf { it > 0 }?.let { c.excerptId = it }
    val t = now()
    c.messages += MessageRec(store.nextId("msg"), "user", message, t)
    c.updateTime = t
    val reply = compose(u, c, message)
    return Resp.Stream { out -> pump(out, c, reply) }
}

private class Reply(val reasoning: List<String>, val answer: String)

private fun StubServer.pump(out: OutputStream, c: ConvRec, reply: Reply) {
    val sent = StringBuilder()
    fun emit(chunk: ChatStreamChunk) {
        out.write("data: ${StreamChunkJson.encodeToString(ChatStreamChunk.serializer(), chunk)}\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
        if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis)
    }
    try {
        for (line in reply.reasoning) emit(ChatStreamChunk(content = line + "\n", reasoning = true))
        emit(ChatStreamChunk(reasoningEnd = true))
        for (piece in reply.answer.chunked(12)) {
            emit(ChatStreamChunk(content = piece))
            sent.append(piece)
        }
        emit(ChatStreamChunk(done = true))
    } catch (_: IOException) {
        // The client went away (cancel); what was sent is kept below.
    } catch (_: InterruptedException) {
    } finally {
        if (sent.isNotEmpty()) synchronized(store) {
            val t = now()
            c.messages += MessageRec(store.nextId("msg"), "assistant", sent.toString(), t)
            c.updateTime = t
        }
    }
}

private fun page(e: ExcerptRec) = e.pageNum?.let { "第 $it 页" }.orEmpty()

private fun StubServer.bookLine(u: UserRec, b: BookRec): String {
    val s = store.shelfEntry(u, b.id) ?: return "《${b.title}》还不在你的书架上。"
    val parts = mutableListOf("《${b.title}》在你的书架上标为「${statusLabel(s.status)}」")
    val pct = store.progress[u.id to b.id]?.percentage
    if (b.pages != null && s.currentPage > 0) parts += "读到第 ${s.currentPage}/${b.pages} 页"
    else if (pct != null) parts += "电子书读到 ${round1(pct)}%"
    val recs = store.records.filter { it.shelfId == s.id }
    if (recs.isNotEmpty()) parts += "累计阅读 ${recs.sumOf { it.duration }} 分钟（${recs.size} 次）"
    s.lastReadTime?.let { parts += "上次阅读在 ${dayOf(it)}" }
    return parts.joinToString("，") + "。"
}

private fun ranked(list: List<ExcerptRec>, keys: Set<String>) =
    list.map { it to overlap(keys, it.content + " " + it.reflection + " " + it.tags.joinToString(" ")) }
        .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }

private fun StringBuilder.quote(e: ExcerptRec, title: String?) {
    append("- 「").append(clip(e.content, 60)).append("」")
    val where = listOfNotNull(title?.let { "《$it》" }, page(e).ifEmpty { null }).joinToString(" ")
    if (where.isNotEmpty()) append("（").append(where).append("）")
    if (e.reflection.isNotBlank()) append("\n  你的想法：").append(clip(e.reflection, 60))
    append('\n')
}

private fun StubServer.compose(u: UserRec, c: ConvRec, message: String): Reply {
    val keys = keysOf(message)
    val excerpt = c.excerptId?.let { id -> store.excerpts.firstOrNull { it.id == id && it.userId == u.id } }
    val book = (excerpt?.bookId ?: c.bookId)?.let { store.book(it) }
    return when {
        excerpt != null && book != null -> excerptReply(u, excerpt, book, message, keys)
        book != null -> bookReply(u, book, keys, c.chatType == "excerpt")
        else -> globalReply(u, message, keys)
    }
}

private fun StubServer.excerptReply(u: UserRec, e: ExcerptRec, b: BookRec, message: String, keys: Set<String>): Reply {
    val others = store.excerptsOf(u).filter { it.bookId == b.id && it.id != e.id }
    val sameTag = others.filter { o -> o.tags.any { it in e.tags } }
    val related = (ranked(others, keys) + sameTag).distinct().take(3)
    val kind = if (e.kind == "highlight") "划线" else "摘录"
    val reasoning = listOf(
        "这次对话围绕《${b.title}》${page(e)}的一条$kind。",
        "原文：「${clip(e.content, 40)}」",
        if (e.reflection.isNotBlank()) "你写下的想法：「${clip(e.reflection, 40)}」" else "这条${kind}还没有写下想法。",
        "同一本书里还有 ${others.size} 条摘录，和问题或标签相关的有 ${related.size} 条。",
    )
    val shared = keysOf(e.content + e.reflection).intersect(keys).filter { it.length >= 2 }.take(4)
    val answer = buildString {
        append("你问：「").append(clip(message, 40)).append("」\n\n")
        append("这条").append(kind).append("出自《").append(b.title).append("》")
        if (b.author.isNotBlank()) append("（").append(b.author).append("）")
        append(page(e)).append("：\n> ").append(e.content.trim().replace("\n", "\n> ")).append("\n\n")
        if (shared.isNotEmpty()) append("你的问题和原文都落在「").append(shared.joinToString("」「")).append("」上。\n\n")
        if (e.reflection.isNotBlank()) append("你当时的想法是：").append(e.reflection.trim()).append("\n\n")
        val tags = e.tags.filter(::visibleTag)
        if (tags.isNotEmpty()) {
            append("它的标签是 ").append(tags.joinToString(" ") { "#$it" })
            if (sameTag.isNotEmpty()) append("，同一本书里带同样标签的摘录还有 ").append(sameTag.size).append(" 条")
            append("。\n\n")
        }
        if (related.isNotEmpty()) {
            append("可以和这几条对照着看：\n")
            related.forEach { quote(it, null) }
            append('\n')
        }
        append(bookLine(u, b)).append('\n')
        append(
            if (e.reflection.isBlank()) "\n这条还没有想法，不妨用一两句话写下你为什么记下它。"
            else "\n把这条想法和上面的摘录放在一起重读，看看观点是延续了还是变了。",
        )
    }
    return Reply(reasoning, answer)
}

private fun StubServer.bookReply(u: UserRec, b: BookRec, keys: Set<String>, excerptGone: Boolean): Reply {
    val exs = store.excerptsOf(u).filter { it.bookId == b.id }.sortedByDescending { it.createTime }
    val hits = ranked(exs, keys)
    val shown = (if (hits.isNotEmpty()) hits else exs).take(3)
    val descHit = b.desc?.split('。', '！', '？')?.filter { it.isNotBlank() }
        ?.maxByOrNull { overlap(keys, it) }?.takeIf { overlap(keys, it) > 0 }
    val reasoning = listOf(
        "对话对象是《${b.title}》" + (if (b.author.isNotBlank()) "，作者 ${b.author}。" else "。"),
        bookLine(u, b),
        "这本书里有 ${exs.size} 条摘录，其中 ${hits.size} 条与问题相关。",
    )
    val answer = buildString {
        if (excerptGone) append("（这次对话原本关联的摘录已经删除，下面按整本书来回答。）\n\n")
        append("关于《").append(b.title).append("》")
        if (b.author.isNotBlank()) append("（").append(b.author).append("）")
        append("：")
        val first = b.desc?.split('。')?.firstOrNull { it.isNotBlank() }
        if (first != null) append(first.trim()).append("。")
        if (descHit != null && descHit.trim() != first?.trim()) append("和你的问题最贴近的介绍是：").append(descHit.trim()).append("。")
        append('\n')
        if (b.tags.isNotEmpty()) append("它涉及").append(b.tags.joinToString("、")).append("。\n")
        append('\n').append(bookLine(u, b)).append("\n\n")
        if (shown.isEmpty()) append("你还没有在这本书里留下摘录，读到有感触的地方可以先记下一条，之后就能围绕它来聊。")
        else {
            append(if (hits.isNotEmpty()) "你的摘录里与这个问题最相关的：\n" else "你最近在这本书里记下的：\n")
            shown.forEach { quote(it, null) }
            val noThought = exs.count { it.reflection.isBlank() }
            if (noThought > 0) append("\n这本书有 ").append(noThought).append(" 条摘录还没有写想法，补上几句会让回顾更有用。")
        }
    }
    return Reply(reasoning, answer)
}

private fun StubServer.globalReply(u: UserRec, message: String, keys: Set<String>): Reply {
    val shelf = store.shelfOf(u)
    val exs = store.excerptsOf(u)
    val week = durationStats(u, today().minusDays(6))
    val year = durationStats(u, today().withDayOfYear(1))
    val mentioned = shelf.mapNotNull { store.book(it.bookId) }.filter { message.contains(it.title) }
    val hits = ranked(exs, keys).take(3)
    val onShelf = shelf.map { it.bookId }.toSet()
    val suggest = visibleBooks(u).filter { it.id !in onShelf }
        .map { it to overlap(keys, it.title + it.tags.joinToString("") + it.desc.orEmpty()) }
        .filter { it.second > 0 }.sortedByDescending { it.second }.take(2).map { it.first }
    val reasoning = listOf(
        "先看你的书架：共 ${shelf.size} 本，摘录 ${exs.size} 条。",
        "近 7 天阅读 ${week.totalDuration} 分钟，分布在 ${week.activeDays} 天。",
        if (mentioned.isNotEmpty()) "问题里提到了" + mentioned.joinToString("") { "《${it.title}》" } + "。"
        else "在摘录里找和问题相关的内容：找到 ${hits.size} 条。",
    )
    val answer = buildString {
        if (shelf.isEmpty() && exs.isEmpty()) {
            append("你的书架还是空的，我还没有可以依据的阅读记录。先在搜索里找一本书加入书架，记录阅读和摘录后，我就能根据它们来回答。")
            if (suggest.isNotEmpty()) append("\n\n书库里和你的问题相关的有：").append(suggest.joinToString("、") { "《${it.title}》" }).append("。")
            return@buildString
        }
        mentioned.forEach { append(bookLine(u, it)).append('\n') }
        if (mentioned.isNotEmpty()) append('\n')
        val reading = shelf.filter { it.status == "reading" }.sortedByDescending { it.lastReadTime ?: "" }
        append("你的书架上有 ").append(shelf.size).append(" 本书：在读 ").append(reading.size)
            .append(" 本、想读 ").append(shelf.count { it.status == "want" }).append(" 本、已读 ")
            .append(shelf.count { it.status == "done" }).append(" 本。")
        if (reading.isNotEmpty()) append("正在读的是").append(reading.take(3).joinToString("、") { "《${store.book(it.bookId)!!.title}》" }).append("。")
        append("\n近 7 天读了 ").append(week.totalDuration).append(" 分钟，今年读完 ").append(year.yearReadCount)
            .append(" 本，年度目标 ").append(u.yearTarget).append(" 本。\n\n")
        if (hits.isNotEmpty()) {
            append("你的摘录里和这个问题相关的：\n")
            hits.forEach { quote(it, store.book(it.bookId)?.title) }
        } else if (exs.isNotEmpty()) {
            val tags = exs.flatMap { it.tags }.filter(::visibleTag).groupingBy { it }.eachCount().entries
                .sortedByDescending { it.value }.take(3).map { "#${it.key}" }
            append("你的摘录里没有直接提到这个问题的内容。")
            if (tags.isNotEmpty()) append("你最常用的标签是 ").append(tags.joinToString("、")).append("，可以从这些主题切入。")
            append('\n')
        }
        if (suggest.isNotEmpty()) append("\n书库里与问题相关、还没上你书架的书：").append(suggest.joinToString("、") { "《${it.title}》" }).append("。")
        shelf.filter { it.status == "want" }.minByOrNull { it.addTime }?.let { w ->
            val days = java.time.temporal.ChronoUnit.DAYS.between(parseTime(w.addTime)!!.toLocalDate(), today())
            append("\n想读清单里的《").append(store.book(w.bookId)!!.title).append("》已经放了 ").append(days).append(" 天，可以考虑开始读。")
        }
    }
    return Reply(reasoning, answer.trim())
}
