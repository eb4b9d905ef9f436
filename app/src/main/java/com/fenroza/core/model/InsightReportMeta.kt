package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 周报 / 月报的 metadata：标题与统计区间。 */
@Serializable
data class InsightReportMeta(
    val title: String? = null,
    @SerialName("period_start") val periodStart: String? = null,
    @SerialName("period_end") val periodEnd: String? = null,
)
