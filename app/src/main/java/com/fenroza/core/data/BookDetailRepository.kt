/*
 * Wraps ApiService calls for the book detail and reading screens, turning response envelopes into
 * Result values or nullable results. Reads unwrap envelopes through requireData, which throws on a
 * non-success envelope or missing data. Shelf writes all go through updateShelf with a one-field
 * JSON body, so each call sends only the field it changes. ebook alone reads the envelope directly
 * and maps any non-cancellation error to null.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiEnvelope
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.BookInfo
import com.fenroza.core.model.EbookInfo
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ReadingProgress
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.jsonBodyOf

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

/**
 * 书籍详情 / 阅读页数据仓库。
 *
 * - `ebook(bookId)` 可能不存在 → 返回 null，UI 以「尚无可阅读原文」态承接，不当作错误崩页。
 * - `updateStatus`：更新阅读状态；`savePage`：翻页落 current_page。
 */
@Singleton
class BookDetailRepository @Inject constructor(
    private val api: ApiService,
) {
    suspend fun book(bookId: Long): Result<BookInfo> = safeCall { api.bookDetail(bookId).requireData() }

    suspend fun shelfItem(shelfId: Long): Result<ShelfItem> = safeCall { api.shelfDetail(shelfId).requireData() }

    /** 由 bookId 反查用户自己的 shelf 记录（未加架 → null）。 */
    suspend fun shelfItemByBook(bookId: Long): ShelfItem? = safeCall {
        // Only the first page of up to 200 shelf records is searched, so a book beyond it reads as
        // not shelved; a failed request also yields null, the same as an unshelved book.
        api.shelf(page = 1, pageSize = 200).requireData().list
    }.getOrNull()?.firstOrNull { it.bookId == bookId }

    /** 查询电子书：直接读包络，成功时返回 data，失败或出错时返回 null。 */
    suspend fun ebook(bookId: Long): EbookInfo? = try {
        val env = api.ebookByBook(bookId)
        if (env.isSuccess) env.data else null
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of turning
        // into null.
        throw e
    } catch (e: Exception) {
        null
    }

    /** 按 bookId 查阅读进度；请求失败时返回 null。 */
    suspend fun progress(bookId: Long): ReadingProgress? =
        safeCall { api.ebookProgress(bookId).requireData() }.getOrNull()

    /** 本书累计阅读时长（分钟）：汇总该 shelf 的阅读记录（首页，最多 100 条）。 */
    suspend fun totalMinutes(shelfId: Long): Result<Int> = safeCall {
        // Only the first 100 records are summed, and an empty list gives 0.
        api.readRecords(page = 1, pageSize = 100, userBookId = shelfId)
            .requireData().list.sumOf { it.duration }
    }

    /** 书内近期笔记，默认取 3 条。 */
    suspend fun recentExcerpts(bookId: Long, limit: Int = 3): Result<List<Excerpt>> = safeCall {
        api.excerpts(bookId = bookId, page = 1, pageSize = limit).requireData().list
    }

    /** 更新书架记录的阅读状态。 */
    suspend fun updateStatus(shelfId: Long, status: String): Result<Unit> = safeCall {
        // The response is discarded; the trailing Unit makes the lambda's result Unit whatever
        // updateShelf returns.
        api.updateShelf(shelfId, jsonBodyOf("read_status" to status)); Unit
    }

    /** 加入书架，带初始阅读状态。 */
    suspend fun addToShelf(bookId: Long, status: String): Result<ShelfItem> = safeCall {
        api.addToShelf(jsonBodyOf("book_id" to bookId, "read_status" to status)).requireData()
    }

    /** 移出书架。 */
    suspend fun removeFromShelf(shelfId: Long): Result<Unit> = safeCall {
        api.removeFromShelf(shelfId); Unit
    }

    /** 保存当前页码。 */
    suspend fun savePage(shelfId: Long, page: Int): Result<Unit> = safeCall {
        api.updateShelf(shelfId, jsonBodyOf("current_page" to page)); Unit
    }

    /** 自定义标签落库（shelf custom_tags 字段）。 */
    suspend fun saveTags(shelfId: Long, tags: List<String>): Result<Unit> = safeCall {
        api.updateShelf(shelfId, jsonBodyOf("custom_tags" to tags)); Unit
    }

    private fun <T> ApiEnvelope<T>.ignore(): T? = data

    /** 包络非成功或 data 为空时抛业务错误；消息为空白时用默认文案。 */
    private fun <T> ApiEnvelope<T>.requireData(): T {
        val data = this.data
        // A success envelope with null data also throws, so callers never receive a null T.
        if (!isSuccess || data == null) {
            throw ApiError.Business(code, msg.ifBlank { "请求失败" })
        }
        return data
    }
}
