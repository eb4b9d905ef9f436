/*
 * Holds the read-only state of the book search screen, pairing search input, results and progress
 * flags with the text fields of a manual book entry form.
 */
package com.fenroza.feature.search

import com.fenroza.core.model.BookInfo

/**
 * Defaults describe an empty, unsearched keyword screen with addingBookId at -1; since every
 * property is a val, updates go through copy().
 */
data class SearchUiState(
    val mode: SearchMode = SearchMode.KEYWORD,
    val input: String = "",
    val results: List<BookInfo> = emptyList(),
    val searched: Boolean = false,
    val isSearching: Boolean = false,
    val source: String = "",
    val addingBookId: Long = -1L,
    val addedBookIds: Set<Long> = emptySet(),
    val manualName: String = "",
    val manualAuthor: String = "",
    val manualPublisher: String = "",
    val manualIsbn: String = "",
    val manualPages: String = "",
    val manualDesc: String = "",
    val manualCoverBase64: String = "",
    val manualCoverPreview: String = "",
    val isManualSaving: Boolean = false
)
