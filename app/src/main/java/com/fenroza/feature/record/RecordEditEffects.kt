/*
 * Routes each view model effect: a toast message goes into the shared state, and a save calls
 * onBack.
 */
package com.fenroza.feature.record

import androidx.compose.runtime.MutableState

private suspend fun collectRecordEditEffects(
    viewModel: RecordEditViewModel,
    onBack: () -> Unit,
    toast: MutableState<String?>,
) {
    viewModel.effects.collect { effect ->
        when (effect) {
            is RecordEditEffect.ShowToast -> toast.value = effect.message
            RecordEditEffect.Saved -> onBack()
        }
    }
}
