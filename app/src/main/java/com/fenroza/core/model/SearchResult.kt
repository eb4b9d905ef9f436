/*
 * A serializable list of books with a source string; the defaults let decoding omit either field.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val books: List<BookInfo> = emptyList(),
    val source: String = "",
)
