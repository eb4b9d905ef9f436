/*
 * Suspends while collecting view-model effects, writing each toast message into the given state
 * holder.
 */
package com.fenroza.feature.stats

import androidx.compose.runtime.MutableState

/**
 * 收集 ViewModel 的一次性效果，把 toast 文案写入状态。
 */
internal suspend fun collectStatsEffects(
    viewModel: StatsViewModel,
    toast: MutableState<String?>,
) {
    // Each new message replaces the previous state value.
    viewModel.effects.collect { effect ->
        when (effect) {
            is StatsEffect.ShowToast -> toast.value = effect.message
        }
    }
}
