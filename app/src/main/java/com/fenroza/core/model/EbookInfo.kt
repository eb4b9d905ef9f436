/*
 * Metadata for an ebook file tied to a book, with snake_case JSON keys mapped to properties
 * through SerialName.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when a key is absent.
 */
@Serializable
data class EbookInfo(
    val id: Long = 0,
    @SerialName("book_id") val bookId: Long = 0,
    @SerialName("file_name") val fileName: String = "",
    @SerialName("file_type") val fileType: String? = null,
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("create_time") val createTime: String? = null,
)
