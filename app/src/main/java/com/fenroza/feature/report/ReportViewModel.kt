/*
 * Builds the subtitle text for daily and period reports.
 */
/*
 * Drives a report screen that lists either daily reports or insight reports, depending on the
 * selected tab, and shows a detail pane for one entry. All screen data lives in one ReportUiState
 * behind a StateFlow, and one-time toast messages go out through a buffered channel. reload
 * fetches page 1 for the current tab and replaces the list. loadMore appends later pages and is
 * gated by isLoading and hasMore. openReport and openInsight fill the detail pane from the list
 * item at once, then overwrite it when the full record arrives, and closeDetail hides the pane.
 */
package com.fenroza.feature.report

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.ReportRepository
import com.fenroza.core.model.InsightReportItem
import com.fenroza.core.model.InsightReportMeta
import com.fenroza.core.model.ReportDoc
import com.fenroza.core.model.ReportItem
import com.fenroza.core.model.cleanReportText
import com.fenroza.core.model.parseReportContent
import com.fenroza.core.model.parseReportDoc
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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

@HiltViewModel
class ReportViewModel @Inject constructor(
    private val repository: ReportRepository,
) : ViewModel() {

    /**
     * Every change goes through update, which applies an atomic read-modify-write, so the
     * coroutines below each change only their own fields.
     */
    private val _uiState = MutableStateFlow(ReportUiState())
    val uiState: StateFlow<ReportUiState> = _uiState.asStateFlow()

    /**
     * A buffered channel lets trySend hand off a toast without suspending even when no collector
     * is active yet, and receiveAsFlow gives each effect to a single collector once.
     */
    private val _effects = Channel<ReportEffect>(Channel.BUFFERED)
    val effects: Flow<ReportEffect> = _effects.receiveAsFlow()

    /**
     * The running list load, first page or next page; a newer reload cancels it, so a page of the
     * previous tab is never written into the new one.
     */
    private var loadJob: Job? = null

    /**
     * Loads the first page for the default tab as soon as the model is created.
     */
    init { reload() }

    fun onTabChange(tab: ReportTab) {
        // Tapping the tab that is already selected does nothing, so the same list is not fetched
        // again.
        if (_uiState.value.tab == tab) return
        // Paging is reset before reload so a later loadMore cannot use a page number from the
        // other tab.
        _uiState.update { it.copy(tab = tab, page = 1, hasMore = true) }
        reload()
    }

    fun reload() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Setting isLoading here makes loadMore return early until this request finishes.
            _uiState.update { it.copy(isLoading = true, page = 1) }
            // The tab is read inside the coroutine, so it reflects the state at the time the
            // request is built.
            val tab = _uiState.value.tab
            if (tab == ReportTab.DAILY) {
                repository.reports(page = 1).fold(
                    onSuccess = { result ->
                        _uiState.update {
                            // The daily list is replaced, not appended; for example, page 1 of 3
                            // gives hasMore true, and page 3 of 3 or totalPages 0 gives false.
                            it.copy(
                                isLoading = false,
                                reports = result.list,
                                hasMore = result.page < result.totalPages,
                                page = 1,
                            )
                        }
                    },
                    onFailure = { e ->
                        _uiState.update { it.copy(isLoading = false) }
                        _effects.trySend(ReportEffect.ShowToast(e.message ?: "加载失败"))
                    }
                )
            } else {
                // The same page-1 flow runs for the insight tabs, but it fills insights instead of
                // reports.
                repository.insightReports(type = tab.insightType, page = 1).fold(
                    onSuccess = { result ->
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                insights = result.list,
                                hasMore = result.page < result.totalPages,
                                page = 1,
                            )
                        }
                    },
                    onFailure = { e ->
                        _uiState.update { it.copy(isLoading = false) }
                        _effects.trySend(ReportEffect.ShowToast(e.message ?: "加载失败"))
                    }
                )
            }
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // Prevents overlapping page requests and any request past the last page the server
        // reported.
        if (state.isLoading || !state.hasMore) return
        // The page is taken from the snapshot, so a state with page 2 requests page 3.
        val nextPage = state.page + 1
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            if (state.tab == ReportTab.DAILY) {
                repository.reports(page = nextPage).fold(
                    onSuccess = { result ->
                        _uiState.update {
                            // New results are appended to the current list, and page moves forward
                            // only on success, so after a failure the next call asks for the same
                            // page again without showing a toast.
                            it.copy(
                                isLoading = false,
                                reports = it.reports + result.list,
                                hasMore = result.page < result.totalPages,
                                page = nextPage,
                            )
                        }
                    },
                    onFailure = { _uiState.update { it.copy(isLoading = false) } }
                )
            } else {
                // Uses the tab from the snapshot taken when loadMore was called.
                repository.insightReports(type = state.tab.insightType, page = nextPage).fold(
                    onSuccess = { result ->
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                insights = it.insights + result.list,
                                hasMore = result.page < result.totalPages,
                                page = nextPage,
                            )
                        }
                    },
                    onFailure = { _uiState.update { it.copy(isLoading = false) } }
                )
            }
        }
    }

    fun openReport(item: ReportItem) {
        _uiState.update {
            // The pane opens right away with the list item's fields, and the previous doc and
            // blocks are reset so old content never shows while the new one loads.
            it.copy(
                isDetailOpen = true,
                isDetailLoading = true,
                detailTitle = item.title,
                detailDate = item.reportDate,
                detailSubtitle = dailySubtitle(item.conversationCount, item.bookCount, item.excerptCount),
                detailDoc = ReportDoc(),
                detailSuggestion = emptyList(),
                detailSummary = item.summary,
            )
        }
        viewModelScope.launch {
            // detail may be null. In that case the title falls back to the item's title, the
            // subtitle keeps its placeholder, and the content is parsed from an empty string.
            repository.report(item.id).fold(
                onSuccess = { detail ->
                    _uiState.update {
                        // Also marks the opened entry as read in the daily list.
                        it.copy(
                            isDetailLoading = false,
                            detailTitle = detail?.title?.ifBlank { item.title } ?: item.title,
                            detailSubtitle = detail?.let { d ->
                                dailySubtitle(d.conversationCount, d.bookCount, d.excerptCount)
                            } ?: it.detailSubtitle,
                            detailDoc = parseReportDoc(detail?.content ?: ""),
                            reports = it.reports.map { r ->
                                if (r.id == item.id) r.copy(isRead = true) else r
                            },
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(isDetailLoading = false) }
                    _effects.trySend(ReportEffect.ShowToast(e.message ?: "详情加载失败"))
                }
            )
        }
    }

    fun openInsight(item: InsightReportItem) {
        val fallbackTitle = item.displayTitle
        // A blank or missing periodEnd falls back to reportDate, so a periodEnd of "" shows the
        // reportDate.
        val fallbackDate = item.metadata?.periodEnd?.ifBlank { null } ?: item.reportDate
        _uiState.update {
            it.copy(
                isDetailOpen = true,
                isDetailLoading = true,
                detailTitle = fallbackTitle,
                detailDate = fallbackDate,
                detailSubtitle = periodSubtitle(item.metadata, item.reportDate),
                detailDoc = ReportDoc(),
                detailSuggestion = emptyList(),
                detailSummary = cleanReportText(item.reportPreview),
            )
        }
        viewModelScope.launch {
            repository.insightReport(item.id).fold(
                onSuccess = { detail ->
                    val subtitle = periodSubtitle(detail?.metadata ?: item.metadata, detail?.reportDate ?: item.reportDate)
                    val title = detail?.displayTitle?.ifBlank { null } ?: fallbackTitle
                    val doc = parseReportDoc(
                        raw = detail?.reportContent ?: "",
                        heroTitle = title,
                        eyebrow = if (item.reportType == "month") "FENROZA MONTHLY" else "FENROZA WEEKLY",
                        subtitle = subtitle,
                    )
                    val blocks = parseReportContent(detail?.suggestContent ?: "")
                    _uiState.update {
                        it.copy(
                            isDetailLoading = false,
                            detailTitle = title,
                            detailSubtitle = subtitle,
                            // Fall back to the preview text when the full content yields no sections
                            detailDoc = if (doc.sections.isNotEmpty()) doc else parseReportDoc(item.reportPreview, title, subtitle = subtitle),
                            detailSuggestion = blocks,
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(isDetailLoading = false) }
                    _effects.trySend(ReportEffect.ShowToast(e.message ?: "详情加载失败"))
                }
            )
        }
    }

    fun closeDetail() {
        _uiState.update {
            // Only the visibility flag and the parsed content are cleared. The title, date,
            // subtitle and summary stay until the next open overwrites them.
            it.copy(
                isDetailOpen = false,
                detailDoc = ReportDoc(),
                detailSuggestion = emptyList(),
            )
        }
    }
}
