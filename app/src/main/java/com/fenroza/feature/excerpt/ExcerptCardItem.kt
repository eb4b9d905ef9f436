/*
 * Renders one excerpt card. It looks up the book's name and cover in the UI state and binds each
 * card action to this excerpt.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenroza.core.model.Excerpt

@Composable
            private fun LazyItemScope.excerptCardItem(
                index: Int,
                item: ExcerptCardState,
                uiState: ExcerptUiState,
                onOpenDetail: (Excerpt) -> Unit,
                onToggleCardExpanded: (Long) -> Unit,
                onEdit: (Excerpt) -> Unit,
                onChat: (Excerpt) -> Unit,
                onDelete: (Long) -> Unit
            ) {
                // A book absent from bookBriefs gives an empty name and cover path. Toggle and
                // delete receive only the excerpt id, while the other actions receive the whole
                // Excerpt.
                ExcerptCard(
                    card = item,
                    bookName = uiState.bookBriefs[item.item.bookId]?.bookName.orEmpty(),
                    coverPath = uiState.bookBriefs[item.item.bookId]?.coverPath.orEmpty(),
                    onOpenDetail = { onOpenDetail(item.item) },
                    onToggleExpanded = { onToggleCardExpanded(item.item.id) },
                    onEdit = { onEdit(item.item) },
                    onChat = { onChat(item.item) },
                    onDelete = { onDelete(item.item.id) },
                )
            }
