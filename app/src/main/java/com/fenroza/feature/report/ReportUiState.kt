/*
 * Holds the immutable state of the report screen: the active tab, paged daily reports or insight
 * items, and the fields of an open report detail.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.InsightReportItem
import com.fenroza.core.model.ReportBlock
import com.fenroza.core.model.ReportDoc
import com.fenroza.core.model.ReportItem

data class ReportUiState(
    val tab: ReportTab = ReportTab.DAILY,
    val isLoading: Boolean = false,
    val reports: List<ReportItem> = emptyList(),
    val insights: List<InsightReportItem> = emptyList(),
    val hasMore: Boolean = true,
    val page: Int = 1,
    val isDetailOpen: Boolean = false,
    val isDetailLoading: Boolean = false,
    val detailTitle: String = "",
    val detailDate: String = "",
    val detailSubtitle: String = "",
    val detailDoc: ReportDoc = ReportDoc(),
    val detailSuggestion: List<ReportBlock> = emptyList(),
    val detailSummary: String = "",
) {
    /**
     * Never empty while loading, and it checks only the current tab's list: a DAILY tab with no
     * reports counts as empty even if insights exist.
     */
    val isEmpty: Boolean
        get() = !isLoading && (if (tab == ReportTab.DAILY) reports else insights).isEmpty()

    /**
     * Empty only when both the document has no sections and there are no suggestion blocks.
     */
    val isDetailEmpty: Boolean
        get() = detailDoc.sections.isEmpty() && detailSuggestion.isEmpty()
}
