package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 报告详情 */
@Serializable
data class ReportDetail(
    val id: Long = 0,
    @SerialName("report_date")   val reportDate: String = "",
    val title: String = "",
    val summary: String = "",
    @SerialName("conversation_count") val conversationCount: Int = 0,
    @SerialName("book_count")         val bookCount: Int = 0,
    @SerialName("excerpt_count")      val excerptCount: Int = 0,
    @SerialName("report_type")        val reportType: String = "day",
    @SerialName("is_read")            val isRead: Boolean = false,
    @SerialName("create_time")        val createTime: String? = null,
    val content: String = ""
)
