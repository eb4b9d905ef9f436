/*
 * Routes search effects to the screen: toasts set shared toast state, and navigation calls
 * onOpenBook.
 */
package com.fenroza.feature.search

import androidx.compose.runtime.MutableState

internal suspend fun collectSearchEffects(
    viewModel: SearchViewModel,
    onOpenBook: (Long) -> Unit,
    toastState: MutableState<String?>,
) {
    // Suspends until the flow ends or the calling coroutine is cancelled.
    viewModel.effects.collect { e ->
        when (e) {
            is SearchEffect.ShowToast -> toastState.value = e.message
            is SearchEffect.NavigateToBook -> onOpenBook(e.bookId)
        }
    }
}
