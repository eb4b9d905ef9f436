/*
 * Suspends while collecting viewModel.effects into a ToastCollector, until the flow completes or
 * the calling coroutine is cancelled.
 */
package com.fenroza.feature.insight

import androidx.compose.runtime.MutableState

/**
 * 收集 viewModel.effects 中的 toast 事件，把消息写入 [toast]。
 */
internal suspend fun collectToastEffects(
    viewModel: InsightViewModel,
    toast: MutableState<String?>
) {
    viewModel.effects.collect(ToastCollector(toast))
}
