/*
 * Collects view model effects until cancelled, copying each toast message into the given state for
 * display.
 */
package com.fenroza.feature.chat

import androidx.compose.runtime.MutableState

internal suspend fun collectToastEffects(viewModel: ChatHistoryViewModel, toast: MutableState<String?>) {
    viewModel.effects.collect { effect ->
        when (effect) {
            is ChatHistoryEffect.ShowToast -> toast.value = effect.message
        }
    }
}
