/*
 * Routes each ExcerptEditViewModel effect to the screen: a toast message is written into the
 * shared MutableState, and a load failure calls onBack.
 */
package com.fenroza.feature.excerpt

import androidx.compose.runtime.MutableState

internal suspend fun collectExcerptEditEffects(
    viewModel: ExcerptEditViewModel,
    onBack: () -> Unit,
    toast: MutableState<String>,
) {
    viewModel.effects.collect { effect ->
        when (effect) {
            // A Saved effect triggers nothing here.
            ExcerptEditEffect.Saved -> {}
            is ExcerptEditEffect.ShowToast -> toast.value = effect.message
            ExcerptEditEffect.LoadFailed -> onBack()
        }
    }
}
