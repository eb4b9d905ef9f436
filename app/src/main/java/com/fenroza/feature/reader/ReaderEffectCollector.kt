/*
 * Suspends while collecting the view model's effects, writing each ShowToast message into the
 * shared toast state so the UI can display it.
 */
package com.fenroza.feature.reader

import androidx.compose.runtime.MutableState

suspend fun collectEffects(
    viewModel: ReaderViewModel,
    toast: MutableState<String?>,
) {
    viewModel.effects.collect { effect ->
        when (effect) {
            is ReaderEffect.ShowToast -> {
                toast.value = effect.message
            }
        }
    }
}
