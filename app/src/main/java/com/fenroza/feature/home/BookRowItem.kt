/*
 * Draws one shelf entry of a lazy row as a fixed-width book card. It looks the entry up by the
 * index the lazy row passes in, and hands that same entry back to the caller when the card is
 * tapped.
 */
package com.fenroza.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.fenroza.core.designsystem.BookCard
import com.fenroza.core.model.ShelfItem

fun BookRowItem(
  items: List<ShelfItem>,
  onOpenBook: (ShelfItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // Throws if index falls outside items, so the row must not report more entries than items
    // holds.
    val item = items[index]
    BookCard(bookName = item.book.bookName, author = item.book.author, coverPath = item.book.coverPath,
      status = item.status, width = 90.dp, onClick = { onOpenBook(item) })
}
