/*
 * Refetches page 1 of the excerpt list for the current kind and keyword, merges it into the cards
 * in _uiState, then starts reflection preloading; a silent refresh sets no loading flag and shows
 * no error toast.
 */
package com.fenroza.feature.excerpt

import kotlinx.coroutines.flow.update

private suspend fun ExcerptViewModel.reload(silent: Boolean) {
    if (!silent) {
        _uiState.update { it.copy(isLoading = true, page = 1) }
    }
    val current = _uiState.value
    repository.list(
        kind = current.kind,
        keyword = current.activeKeyword,
        page = 1,
    ).onSuccess { result ->
        _uiState.update { state ->
            val mergedCards = result.list.map { excerpt ->
                val existing = state.cards.firstOrNull { it.item.id == excerpt.id }
                // Reusing the existing card keeps its loaded reflection while swapping in the
                // fresh item.
                existing?.copy(item = excerpt) ?: ExcerptCardState(excerpt)
            }
            // 静默刷新且已翻过页时：保留已加载的后续页，与新的第 1 页合并，不打断阅读位置；
            // 否则只保留第 1 页。
            val mergedList = if (silent && state.page > 1) {
                val p1Ids = mergedCards.map { it.item.id }.toSet()
                // Example: with 3 pages loaded, the fresh page 1 comes first, then old cards whose
                // ids are not on it, in their old order.
                mergedCards + state.cards.filter { it.item.id !in p1Ids }
            } else {
                mergedCards
            }
            state.copy(
                cards = mergedList,
                page = if (silent && state.page > 1) state.page else 1,
                isLoading = false,
                hasMore = result.page < result.totalPages,
            )
        }
        preloadReflections()
    }.onFailure { error ->
        _uiState.update { it.copy(isLoading = false) }
        if (!silent) {
            _toasts.trySend(error.toMessage("加载失败"))
        }
    }
}
