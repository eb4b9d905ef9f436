/*
 * Holds one insight report decoded with kotlinx.serialization from snake_case JSON keys, and
 * derives a title to show for it.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode, giving a "week" report with blank
 * text.
 */
@Serializable
data class InsightReportItem(
    val id: Long = 0,
    @SerialName("report_type") val reportType: String = "week",
    @SerialName("report_date") val reportDate: String = "",
    @SerialName("report_preview") val reportPreview: String = "",
    @SerialName("suggest_content") val suggestContent: String = "",
    val metadata: InsightReportMeta? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("create_time") val createTime: String? = null,
) {
    /**
     * Uses the metadata title unless it is null or blank; otherwise only "month" gets the monthly
     * label, and any other type gets the weekly one.
     */
    val displayTitle: String
        get() = metadata?.title?.takeIf { it.isNotBlank() }
            ?: if (reportType == "month") "月报" else "周报"
}
