/*
 * Holds one report's summary data (date, title, counts, type, read flag) as decoded from JSON
 * whose keys are snake_case.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON still decode: type falls back to
 * "day", and createTime is the only field allowed to be null.
 */
@Serializable
data class ReportItem(
    val id: Long = 0L,
    @SerialName("report_date") val reportDate: String = "",
    val title: String = "",
    val summary: String = "",
    @SerialName("conversation_count") val conversationCount: Int = 0,
    @SerialName("book_count") val bookCount: Int = 0,
    @SerialName("excerpt_count") val excerptCount: Int = 0,
    @SerialName("report_type") val reportType: String = "day",
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("create_time") val createTime: String? = null,
)
