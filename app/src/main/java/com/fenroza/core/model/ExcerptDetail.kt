package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full excerpt including its body.
 *
 * `content` is the extracted quote.
 * `reflection` is the user's own thoughts.
 * `fullText` is the full text the quote came from.
 */
@Serializable
data class ExcerptDetail(
    val id: Long = 0,
    @SerialName("book_id") val bookId: Long = 0,
    val summary: String = "",
    @SerialName("excerpt_tags") val tags: List<String> = emptyList(),
    @SerialName("page_num") val pageNum: String? = null,
    @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null,
    val kind: String = "note",
    val content: String? = null,
    val reflection: String? = null,
    @SerialName("full_text") val fullText: String? = null,
)
