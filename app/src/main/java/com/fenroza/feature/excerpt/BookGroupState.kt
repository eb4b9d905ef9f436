/*
 * UI state for one excerpt group: whether it is expanded, whether items are loading, whether they
 * have loaded once, and the loaded cards.
 */
package com.fenroza.feature.excerpt

import com.fenroza.core.model.ExcerptGroup

data class BookGroupState(
    val group: ExcerptGroup,
    val expanded: Boolean = false,
    val loadingItems: Boolean = false,
    val loadedOnce: Boolean = false,
    val items: List<ExcerptCardState> = emptyList(),
)
