/*
 * Immutable snapshot of the reader screen; its defaults describe a book still loading, shown with
 * the paper theme.
 */
package com.fenroza.feature.reader

import java.io.File

data class ReaderUiState(
    val bookId: Long = 0,
    val bookName: String = "",
    val isLoading: Boolean = true,
    val loadError: String = "",
    val epubFile: File? = null,
    val ebookId: Long = 0L,
    val initialLocatorJson: String? = null,
    val theme: ReaderTheme = ReaderTheme.PAPER,
    val fontSize: Int = 18,
    val lineSpacingIndex: Int = 1,
    val chromeVisible: Boolean = true,
    val tocVisible: Boolean = false,
    val settingsVisible: Boolean = false,
    val progressPercent: Double = 0.0,
    val chapterTitle: String = "",
) {
    /**
     * Maps the stored index to a line-height multiplier: 0 gives 1.5, 2 gives 2.0, and the default
     * 1 or any other value gives 1.7.
     */
    val lineSpacing: Double get() = when (lineSpacingIndex) {
        0 -> 1.5
        2 -> 2.0
        else -> 1.7
    }
}
