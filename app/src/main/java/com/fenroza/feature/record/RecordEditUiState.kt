/*
 * Holds the record editor's screen state, deriving the author and cover from the selected shelf
 * entry.
 */
package com.fenroza.feature.record

import com.fenroza.core.model.ShelfItem

data class RecordEditUiState(
    val shelfItems: List<ShelfItem> = emptyList(),
    val selectedShelfId: Long = -1L,
    val selectedBookName: String = "",
    val selectedCoverPath: String? = null,
    val durationText: String = "30",
    val pagesText: String = "",
    val isSaving: Boolean = false,
    val isLoadingShelf: Boolean = false,
    val isPickerOpen: Boolean = false,
) {
    /**
     * Null when no item has this id, so the author falls back to empty.
     */
    val selectedShelf: ShelfItem? get() = shelfItems.find { it.id == selectedShelfId }
    val selectedAuthor: String get() = selectedShelf?.book?.author.orEmpty()
    /**
     * An explicit path overrides the book's cover, and an empty string is used when both are
     * absent.
     */
    val selectedCover: String get() = selectedCoverPath ?: selectedShelf?.book?.coverPath.orEmpty()
}
