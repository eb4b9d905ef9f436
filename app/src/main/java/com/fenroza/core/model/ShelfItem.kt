/*
 * Holds one bookshelf entry decoded from JSON, mapping snake_case keys to properties.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode, and readStatus falls back to WANT's API
 * string.
 */
@Serializable
data class ShelfItem(
    val id: Long = 0,
    @SerialName("book_id") val bookId: Long = 0,
    @SerialName("read_status") val readStatus: String = ReadStatus.WANT.apiValue,
    @SerialName("custom_tags") val customTags: List<String> = emptyList(),
    @SerialName("read_progress") val readProgress: Double? = null,
    @SerialName("add_time") val addTime: String? = null,
    @SerialName("last_read_time") val lastReadTime: String? = null,
    @SerialName("current_page") val currentPage: Int = 0,
    val book: Book = Book(),
) {
    /**
     * Recomputed on every access from the raw readStatus string via ReadStatus.fromApi.
     */
    val status: ReadStatus get() = ReadStatus.fromApi(readStatus)
}
