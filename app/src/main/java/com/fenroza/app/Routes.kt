/*
 * Holds Navigation Compose route patterns and the builders that fill them. Each pattern's
 * placeholders must match its builder's path segments in the same order. String arguments are
 * Uri-encoded so that slashes or spaces in names cannot split or break a segment.
 */
package com.fenroza.app

import android.net.Uri

/**
 * 应用内页面路由（Navigation Compose）。
 */
object Routes {
    const val MAIN = "main"
    const val LOGIN = "login"
    const val SHELF = "shelf"
    const val PROFILE = "profile"
    const val DETAIL = "detail/{bookId}/{shelfId}/{bookName}/{coverPath}"
    fun detail(bookId: Long, shelfId: Long, bookName: String, coverPath: String) =
        "detail/$bookId/$shelfId/${Uri.encode(bookName)}/${Uri.encode(coverPath)}"

    const val SEARCH = "search"

    const val READER = "reader/{bookId}/{bookName}"
    fun reader(bookId: Long, bookName: String) = "reader/$bookId/${Uri.encode(bookName)}"

    const val PORTRAIT = "portrait"

    const val KNOWLEDGE_GRAPH = "knowledge_graph"

    const val REPORT = "report/{tab}"
    /**
     * The tab index is inserted without encoding because it is a plain number.
     */
    fun report(tab: Int) = "report/$tab"

    const val CHAT = "chat/{bookId}/{excerptId}/{bookName}/{conversationId}"
    const val CHAT_HISTORY = "chat_history"
    /**
     * The defaults let callers open a chat with only part of its context. For example, chat(bookId
     * = 3, bookName = "a b") yields chat/3/0/a%20b/0.
     */
    fun chat(bookId: Long = 0, excerptId: Long = 0, bookName: String = "", conversationId: Long = 0) =
        "chat/$bookId/$excerptId/${Uri.encode(bookName)}/$conversationId"

    const val INSIGHT = "insight"

    const val EXCERPT_EDIT = "excerpt_edit/{excerptId}/{bookId}/{bookName}"
    fun excerptEdit(excerptId: Long, initialBookId: Long, initialBookName: String) =
        "excerpt_edit/$excerptId/$initialBookId/${Uri.encode(initialBookName)}"

    const val RECORD_EDIT = "record_edit/{shelfId}/{bookName}"
    fun recordEdit(shelfId: Long, bookName: String) =
        "record_edit/$shelfId/${Uri.encode(bookName)}"
}
