/*
 * Renders one book group as a GroupCard and passes detail requests straight through.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenroza.core.model.Excerpt

@Composable
            private fun LazyItemScope.groupItem(
                index: Int,
                item: BookGroupState,
                onToggleGroup: (Long) -> Unit,
                onOpenDetail: (Excerpt) -> Unit
            ) {
                GroupCard(
                    state = item,
                    onToggle = { onToggleGroup(item.group.bookId) },
                    onOpenDetail = onOpenDetail,
                )
            }
