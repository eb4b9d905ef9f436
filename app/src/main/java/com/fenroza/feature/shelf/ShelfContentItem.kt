/*
 * Draws the shelf item at a grid index as a full-width book card, sending tap and long press to
 * the caller's callbacks.
 */
package com.fenroza.feature.shelf

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.fenroza.core.designsystem.BookCard
import com.fenroza.core.model.ShelfItem

/** 一本书的卡片项：点击触发 onBookClick，长按触发 onLongPress。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyGridItemScope.ShelfContentItem(
    index: Int,
    items: List<ShelfItem>,
    onLongPress: (ShelfItem) -> Unit,
    onBookClick: (ShelfItem) -> Unit,
) {
    // Reading by index ties this item to the same list the grid's key and span adapters use, and
    // an out-of-range index throws.
    val item = items[index]
    BookCard(
        item.book.bookName,
        item.book.author,
        item.book.coverPath,
        item.status,
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onBookClick(item) },
                onLongClick = { onLongPress(item) },
            ),
        null,
    )
}
