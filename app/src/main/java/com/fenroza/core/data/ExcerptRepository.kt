/*
 * Wraps the excerpt endpoints of ApiService in suspend functions that each return a Result, with
 * every request run inside safeCall. Most responses pass through requireData to get their payload,
 * while importBooks reads the response envelope itself. Blank search text is turned into null
 * before it is sent, and create and update build JSON bodies with snake_case keys. The class keeps
 * no state apart from the injected service.
 */
package com.fenroza.core.data

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ExcerptDetail
import com.fenroza.core.model.ExcerptGroup
import com.fenroza.core.model.PageData
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.jsonBodyOf
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ExcerptRepository @Inject constructor(
    private val api: ApiService,
) {

    /**
     * A keyword that is empty or only whitespace, such as "  ", is sent as null. The kind is
     * passed as its apiValue in the kind parameter.
     */
    suspend fun list(
        kind: ExcerptKind = ExcerptKind.ALL,
        bookId: Long? = null,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<PageData<Excerpt>> = safeCall {
        requireData(
            api.excerpts(
                bookId = bookId,
                keyword = keyword?.takeIf { it.isNotBlank() },
                kind = kind.apiValue,
                page = page,
                pageSize = pageSize,
            )
        )
    }

    suspend fun detail(id: Long): Result<ExcerptDetail> = safeCall {
        requireData(api.excerptDetail(id))
    }

    /**
     * This uses the same blank-keyword rule as list.
     */
    suspend fun groups(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<PageData<ExcerptGroup>> = safeCall {
        requireData(
            api.excerptGroups(
                keyword = keyword?.takeIf { it.isNotBlank() },
                page = page,
                pageSize = pageSize,
            )
        )
    }

    suspend fun create(
        bookId: Long,
        content: String?,
        pageNum: String?,
        tags: List<String>?,
        reflection: String?,
    ): Result<Excerpt> = safeCall {
        requireData(
            api.createExcerpt(
                jsonBodyOf(
                    "book_id" to bookId,
                    "content" to content,
                    "page_num" to pageNum,
                    "tags" to tags,
                    "reflection" to reflection,
                )
            )
        )
    }

    /**
     * The id goes as a separate argument and the body has no book_id, so only the four editable
     * fields are sent.
     */
    suspend fun update(
        id: Long,
        content: String?,
        pageNum: String?,
        tags: List<String>?,
        reflection: String?,
    ): Result<Excerpt> = safeCall {
        requireData(
            api.updateExcerpt(
                id,
                jsonBodyOf(
                    "content" to content,
                    "page_num" to pageNum,
                    "tags" to tags,
                    "reflection" to reflection,
                )
            )
        )
    }

    suspend fun importBooks(books: List<Map<String, Any?>>): Result<ImportResult> = safeCall {
        val env = api.importExcerpts(jsonBodyOf("books" to books))
        // A failed envelope becomes ApiError.Business, carrying the server's code and msg.
        if (!env.isSuccess) throw ApiError.Business(env.code, env.msg)
        val data = env.data
        // Missing data or keys count as 0. For example, data of {"imported":3} gives imported 3
        // and skipped 0.
        ImportResult(
            imported = data?.get("imported") ?: 0,
            skipped = data?.get("skipped") ?: 0,
        )
    }

    /** 单条摘录的想法（reflection），取自详情，缺失时为空串。 */
    suspend fun reflection(id: Long): Result<String> = detail(id).map { it.reflection.orEmpty() }

    suspend fun delete(id: Long): Result<Unit> = safeCall {
        // A failure envelope (for example a missing excerpt) is raised as a business error.
        val env = api.deleteExcerpt(id)
        if (!env.isSuccess) throw ApiError.Business(env.code, env.msg)
    }
}
