/*
 * Copies each ShowToast message from the view model's effects into the toast state, so the screen
 * can display it.
 */
package com.fenroza.feature.portrait

import androidx.compose.runtime.MutableState

internal suspend fun collectPortraitEffects(viewModel: PortraitViewModel, toast: MutableState<String?>) {
    viewModel.effects.collect { effect ->
        when (effect) {
            is PortraitEffect.ShowToast -> toast.value = effect.message
        }
    }
}
