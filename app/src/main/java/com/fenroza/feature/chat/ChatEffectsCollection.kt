package com.fenroza.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 监听一次性副作用：当前仅 Toast。
 */
internal suspend fun CoroutineScope.collectChatEffects(
    viewModel: ChatViewModel,
    toast: MutableState<String>,
) = viewModel.effects.collect(ToastEffectCollector(toast))
