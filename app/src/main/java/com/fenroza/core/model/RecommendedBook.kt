/*
 * Carries one book recommendation as a serializable value, mapping snake_case JSON keys onto the
 * Kotlin properties.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode without error; recommendType falls back to
 * gap.
 */
@Serializable
data class RecommendedBook(
    @SerialName("book_id") val bookId: Long = 0,
    @SerialName("book_name") val bookName: String = "",
    val author: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    @SerialName("domain_tag") val domainTag: String = "",
    @SerialName("recommend_type") val recommendType: String = "gap",
    @SerialName("recommend_reason") val recommendReason: String = "",
)
