/*
 * Refetches page 1 of the book groups for the active keyword and replaces the group list in
 * _uiState, keeping each book's expansion and loaded items by bookId; a silent refresh skips the
 * loading flag and the error toast.
 */
package com.fenroza.feature.excerpt

import kotlinx.coroutines.flow.update

private suspend fun ExcerptViewModel.reloadGroups(silent: Boolean) {
    if (!silent) {
        _uiState.update { it.copy(isLoading = true, page = 1) }
    }
    repository.groups(
        keyword = _uiState.value.activeKeyword,
        page = 1,
    ).onSuccess { result ->
        _uiState.update { state ->
            val oldGroups = state.groups.associateBy { it.group.bookId }
            // Books absent from the new page are dropped; new ones start collapsed and empty.
            val mergedGroups = result.list.map { group ->
                val old = oldGroups[group.bookId]
                BookGroupState(
                    group = group,
                    expanded = old?.expanded ?: false,
                    loadingItems = old?.loadingItems ?: false,
                    loadedOnce = old?.loadedOnce ?: false,
                    items = old?.items.orEmpty(),
                )
            }
            // Page resets to 1 even when silent.
            state.copy(
                groups = mergedGroups,
                page = 1,
                isLoading = false,
                hasMore = result.page < result.totalPages,
            )
        }
    }.onFailure { error ->
        _uiState.update { it.copy(isLoading = false) }
        if (!silent) {
            _toasts.trySend(error.toMessage("加载失败"))
        }
    }
}
