/*
 * Collects the view model's effects and writes each toast message into the shared state, which a
 * later toast overwrites. It returns only when the effect stream ends.
 */
package com.fenroza.feature.home

import androidx.compose.runtime.MutableState

internal suspend fun collectHomeEffects(viewModel: HomeViewModel, toast: MutableState<String>) {
  viewModel.effects.collect { effect ->
    when (effect) {
      is HomeEffect.ShowToast -> toast.value = effect.message
    }
  }
}
