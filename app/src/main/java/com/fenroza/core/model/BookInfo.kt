/*
 * Describes one book's catalog metadata for kotlinx.serialization, mapping snake_case serialized
 * keys such as book_name and douban_score onto camelCase properties.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key, even id, still decodes, and absent tags
 * become an empty list rather than null.
 */
@Serializable
data class BookInfo(
    val id: Long = 0,
    val isbn: String? = null,
    @SerialName("book_name") val bookName: String = "",
    val author: String? = null,
    val publisher: String? = null,
    @SerialName("publish_date") val publishDate: String? = null,
    val pages: Int? = null,
    @SerialName("douban_score") val doubanScore: Double? = null,
    @SerialName("cover_path") val coverPath: String? = null,
    val desc: String? = null,
    @SerialName("author_intro") val authorIntro: String? = null,
    @SerialName("book_tags") val bookTags: List<String> = emptyList(),
    val source: String? = null,
)
