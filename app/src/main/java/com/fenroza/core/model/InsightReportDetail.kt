/*
 * Holds one insight report decoded from snake_case JSON and derives a display title from its
 * metadata or its report type.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON decode to zero, empty strings, false or
 * null.
 */
@Serializable
data class InsightReportDetail(
    val id: Long = 0,
    @SerialName("report_type") val reportType: String = "week",
    @SerialName("report_date") val reportDate: String = "",
    @SerialName("report_preview") val reportPreview: String = "",
    @SerialName("report_content") val reportContent: String = "",
    @SerialName("suggest_content") val suggestContent: String = "",
    val metadata: InsightReportMeta? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("create_time") val createTime: String? = null
) {
    /**
     * A non-blank metadata title wins; otherwise "month" gives 月报 and any other reportType,
     * including the default "week", gives 周报.
     */
    val displayTitle: String
        get() = metadata?.title?.takeIf { it.isNotBlank() } ?: if (reportType == "month") "月报" else "周报"
}
