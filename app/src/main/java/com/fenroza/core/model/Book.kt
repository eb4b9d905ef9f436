/*
 * Holds one book's catalogue details as an immutable serializable record, mapping snake_case JSON
 * keys onto camelCase properties.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, with absent keys
 * left empty, zero or null.
 */
@Serializable
data class Book(
    val id: Long = 0,
    @SerialName("book_name") val bookName: String = "",
    val author: String = "",
    @SerialName("cover_path") val coverPath: String? = null,
    val publisher: String? = null,
    @SerialName("publish_date") val publishDate: String? = null,
    val pages: Int? = null,
    @SerialName("douban_score") val doubanScore: Double? = null,
    val desc: String? = null,
    @SerialName("book_tags") val bookTags: String? = null,
    val isbn: String? = null,
)
