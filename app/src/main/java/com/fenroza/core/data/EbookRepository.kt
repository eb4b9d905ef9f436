/*
 * Fetches ebook metadata and reading progress, downloads epub files into a cache under the app's
 * private files directory, and uploads progress. Every call returns a Result. Download runs on the
 * IO dispatcher and turns each failure into an ApiError inside that Result itself.
 */
package com.fenroza.core.data

import android.content.Context
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.EbookInfo
import com.fenroza.core.model.ReadingProgress
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.jsonBodyOf
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class EbookRepository @Inject constructor(
    private val api: ApiService,
    @ApplicationContext private val context: Context,
) {

    suspend fun info(bookId: Long): Result<EbookInfo?> = safeCall {
        val env = api.ebookByBook(bookId)
        // A non-success envelope becomes null rather than an error, the same as a missing payload.
        if (!env.isSuccess) null else env.data
    }

    suspend fun progress(bookId: Long): Result<ReadingProgress?> = safeCall {
        val env = api.ebookProgress(bookId)
        if (!env.isSuccess) null else env.data
    }

    /** 下载 epub 文件到本地（已存在且非空时直接复用），返回本地文件 */
    suspend fun download(ebookId: Long): Result<File> = withContext(Dispatchers.IO) {
        try {
            // mkdirs is harmless when the folder already exists, so every download can call it.
            val dir = File(context.filesDir, "ebooks").apply { mkdirs() }
            val f = File(dir, "ebook_${ebookId}.epub")
            // Any existing non-empty file counts as the cached copy and skips the request
            // entirely.
            if (f.exists() && f.length() > 0) return@withContext Result.success(f)
            val resp = api.ebookFile(ebookId)
            if (!resp.isSuccessful) {
                return@withContext Result.failure(ApiError.Business(resp.code(), "电子书下载失败（HTTP ${resp.code()}）"))
            }
            val body = resp.body() ?: return@withContext Result.failure(ApiError.Unknown("电子书内容为空"))
            // Both streams are closed even if copying throws. A partly written file is deleted
            // before the catch below reports the exception, so it never passes as the cached copy.
            try {
                body.byteStream().use { input -> FileOutputStream(f).use { output -> input.copyTo(output) } }
            } catch (e: Throwable) {
                f.delete()
                throw e
            }
            // A zero-byte result is deleted so no empty file is left in the cache folder.
            if (f.length() <= 0) { f.delete(); return@withContext Result.failure(ApiError.Unknown("电子书文件为空")) }
            Result.success(f)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception, including local file write errors, is reported as a network error
            // carrying its message.
            Result.failure(ApiError.Network(e.message ?: "下载失败"))
        }
    }

    suspend fun saveProgress(
        bookId: Long, cfi: String?, percentage: Double, chapterTitle: String?, position: Int?,
    ): Result<Unit> = safeCall {
        // The position argument is sent under the chapter_index key.
        val env = api.saveProgress(
            bookId,
            jsonBodyOf(
                "cfi" to cfi,
                "percentage" to percentage,
                "chapter_title" to chapterTitle,
                "chapter_index" to position,
            ),
        )
        // Unlike info and progress, a non-success envelope throws a business error with the
        // server's code and message.
        if (!env.isSuccess) throw ApiError.Business(env.code, env.msg)
    }
}
