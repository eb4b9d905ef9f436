/*
 * Holds the excerpt screen's state as one immutable value, with list cards and per-book groups
 * kept side by side so the view mode picks which one to show.
 */
package com.fenroza.feature.excerpt

import com.fenroza.core.data.ExcerptKind
import com.fenroza.core.model.Book
import com.fenroza.core.model.ExcerptDetail

/** 摘录笔记页 UI 状态。 */
data class ExcerptUiState(
    val viewMode: ExcerptViewMode = ExcerptViewMode.LIST,
    val kind: ExcerptKind = ExcerptKind.ALL,
    val keywordDraft: String = "",
    val activeKeyword: String = "",
    val cards: List<ExcerptCardState> = emptyList(),
    val groups: List<BookGroupState> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val page: Int = 1,
    val detail: ExcerptDetail? = null,
    val detailBookName: String = "",
    val detailBookAuthor: String = "",
    val detailBookCover: String? = null,
    val isDetailLoading: Boolean = false,
    val isDetailOpen: Boolean = false,
    val isDeleting: Boolean = false,
    val isSharing: Boolean = false,
    /** bookId → 书籍简况。 */
    val bookBriefs: Map<Long, Book> = emptyMap(),
) {
    /**
     * True only when not loading and the current mode's collection is empty; in BY_BOOK with no
     * groups but some cards, it is still true.
     */
    val isEmpty: Boolean get() = !isLoading && (if (viewMode == ExcerptViewMode.LIST) cards else groups).isEmpty()
}
