/*
 * Wraps ApiService book search and manual book creation, each as a suspend function returning a
 * Kotlin Result. Every request runs inside safeCall, and its response goes through requireData.
 */
package com.fenroza.core.data

import com.fenroza.core.model.BookInfo
import com.fenroza.core.model.SearchResult
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.jsonBodyOf
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SearchRepository @Inject constructor(
    private val api: ApiService
) {
    suspend fun searchByKeyword(keyword: String): Result<SearchResult> = safeCall {
        api.searchBooks(keyword = keyword).requireData()
    }

    /**
     * Uses the same search endpoint as keyword search, but passes only the isbn argument.
     */
    suspend fun searchByIsbn(isbn: String): Result<SearchResult> = safeCall {
        api.searchBooks(isbn = isbn).requireData()
    }

    suspend fun manualAdd(
        name: String,
        author: String,
        publisher: String,
        isbn: String,
        pages: Int,
        desc: String,
        coverBase64: String = ""
    ): Result<BookInfo> = safeCall {
        // Blank optional strings and non-positive pages become null before jsonBodyOf, so pages =
        // 0 gives null, while book_name is always passed as given.
        api.manualAddBook(
            jsonBodyOf(
                "book_name" to name,
                "author" to author.ifBlank { null },
                "publisher" to publisher.ifBlank { null },
                "isbn" to isbn.ifBlank { null },
                "pages" to pages.takeIf { it > 0 },
                "desc" to desc.ifBlank { null },
                "cover_base64" to coverBase64.takeIf { it.isNotBlank() }
            )
        ).requireData()
    }
}
