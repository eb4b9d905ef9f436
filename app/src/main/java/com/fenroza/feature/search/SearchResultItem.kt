/*
 * Reads uiState.value during composition, so each row recomposes when shelf-add progress changes.
 */
package com.fenroza.feature.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fenroza.core.model.BookInfo

/**
 * One result row. Pre-resolves the per-item state (isAdding / isAlreadyAdded)
 * and wires remembered lambdas before delegating to [SearchResultRow].
 */
@Composable
fun SearchResultItem(
    books: List<BookInfo>,
    index: Int,
    viewModel: SearchViewModel,
    onOpenBook: (Long) -> Unit,
    uiState: State<SearchUiState>,
) {
    // Index must lie within books; an out-of-range index throws.
    val book = books[index]
    // Only one book shows as adding at a time, because addingBookId holds a single id.
    val isAdding = uiState.value.addingBookId == book.id
    val isAlreadyAdded = uiState.value.addedBookIds.contains(book.id)
    // Keyed on viewModel and book so the lambda stays the same across recompositions unless either
    // changes.
    val onAdd = remember(viewModel, book) { { viewModel.addToShelf(book) } }
    val openCallback = remember(onOpenBook, book) { { onOpenBook(book.id) } }
    SearchResultRow(
        book = book,
        isAdding = isAdding,
        isAlreadyAdded = isAlreadyAdded,
        onAdd = onAdd,
        onOpenBook = openCallback,
    )
}
