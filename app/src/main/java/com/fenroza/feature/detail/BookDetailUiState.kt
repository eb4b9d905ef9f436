/*
 * Holds the detail screen's state as an immutable snapshot. Computed properties derive the shelf
 * flag, status, progress percentage and display texts, so the UI never stores these itself.
 */
package com.fenroza.feature.detail

import com.fenroza.core.model.BookInfo
import com.fenroza.core.model.EbookInfo
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ReadingProgress
import com.fenroza.core.model.ShelfItem

data class BookDetailUiState(
    val isLoading: Boolean = true,
    val book: BookInfo? = null,
    val shelfItem: ShelfItem? = null,
    val ebook: EbookInfo? = null,
    val progress: ReadingProgress? = null,
    val recentExcerpts: List<Excerpt> = emptyList(),
    val totalMinutes: Int = 0,
    val descExpanded: Boolean = false,
    val pageDraft: String = "",
    val tagsDraft: String = "",
    val isUpdating: Boolean = false,
    val isSavingPage: Boolean = false,
    val isSavingTags: Boolean = false,
    val isLoggedIn: Boolean = false,
) {
    val inShelf: Boolean get() = shelfItem != null
    /**
     * A book that is not on the shelf reports WANT.
     */
    val status: ReadStatus get() = shelfItem?.status ?: ReadStatus.WANT
    val progressPercent: Int
        get() {
            // A positive saved percentage wins. Zero or null falls back to the page ratio, so page
            // 45 of 300 gives 15.
            val fromProgress = progress?.percentage?.takeIf { it > 0 }
            if (fromProgress != null) return fromProgress.coerceIn(0.0, 100.0).toInt()
            val pages = book?.pages ?: 0
            val current = shelfItem?.currentPage ?: 0
            return if (pages > 0 && current > 0) {
                (current * 100.0 / pages).toInt().coerceIn(0, 100)
            } else 0
        }

    val durationText: String
        get() {
            val minutes = totalMinutes
            return when {
                minutes <= 0 -> "还没有阅读记录"
                minutes < 60 -> "已读 $minutes 分钟"
                // For example, 120 minutes shows whole hours only, while 135 minutes shows 2 hours
                // and 15 minutes.
                minutes % 60 == 0 -> "已读 ${minutes / 60} 小时"
                else -> "已读 ${minutes / 60} 小时 ${minutes % 60} 分钟"
            }
        }

    val readerActionLabel: String
        get() {
            val chapter = progress?.chapterTitle
            return when {
                // With no ebook, this always shows the start label, even when progress exists.
                ebook == null -> "开始阅读"
                !chapter.isNullOrBlank() -> "继续阅读 · $chapter"
                else -> "继续阅读"
            }
        }
}
