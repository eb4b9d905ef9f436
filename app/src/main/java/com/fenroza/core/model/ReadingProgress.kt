/*
 * Carries a reader's position in one book as a kotlinx-serializable value, with snake_case JSON
 * keys.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is missing from the JSON.
 */
@Serializable
data class ReadingProgress(
    @SerialName("book_id") val bookId: Long = 0,
    val percentage: Double = 0.0,
    val cfi: String? = null,
    @SerialName("chapter_title") val chapterTitle: String = "",
    @SerialName("chapter_index") val chapterIndex: Int? = null,
    @SerialName("char_offset") val charOffset: Int? = null,
    @SerialName("update_time") val updateTime: String? = null,
)
