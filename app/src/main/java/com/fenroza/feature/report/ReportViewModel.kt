/*
 * Builds the subtitle text for daily and period reports.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.InsightReportMeta

/**
 * Zero counts are dropped, so (2, 0, 5) gives two parts joined by " · ", and all zeros give an
 * empty string.
 */
internal fun dailySubtitle(conversations: Int, books: Int, excerpts: Int): String =
    buildList {
        if (conversations > 0) add("$conversations 段对话")
        if (books > 0) add("$books 本书")
        if (excerpts > 0) add("$excerpts 条摘抄")
    }.joinToString(" · ")

internal fun periodSubtitle(meta: InsightReportMeta?, fallbackDate: String): String {
    val start = meta?.periodStart.orEmpty()
    val end = meta?.periodEnd?.takeIf { it.isNotBlank() } ?: fallbackDate
    return when {
        // A missing start, or one equal to end, shows the end alone.
        start.isBlank() || start == end -> end
        end.isBlank() -> start
        else -> "$start ~ $end"
    }
}
