/*
 * Immutable snapshot of the bookshelf screen: the loaded books, filter, search text, sort order,
 * paging flags, error and the book whose action menu is open.
 */
package com.fenroza.feature.shelf

import com.fenroza.core.model.ShelfItem

data class ShelfUiState(
    val items: List<ShelfItem> = emptyList(),
    val filter: ShelfFilter = ShelfFilter.ALL,
    /** 输入框中的关键字草稿。 */
    val keywordDraft: String = "",
    /** 当前生效的搜索关键字。 */
    val activeKeyword: String = "",
    val sort: ShelfSort = ShelfSort.ADD_TIME,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadedAll: Boolean = false,
    val page: Int = 1,
    val error: String? = null,
    /** 操作菜单指向的书籍。 */
    val menuTarget: ShelfItem? = null,
) {
    /**
     * True only when nothing is loading, no error is set and the list has no items, so the loading
     * state and the error state both take precedence over showing an empty shelf.
     */
    val isEmpty get() = !isLoading && items.isEmpty() && error == null
}
