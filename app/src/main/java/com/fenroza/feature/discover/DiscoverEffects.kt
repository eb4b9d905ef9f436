/*
 * Suspends while collecting Discover effects, turning each ShowToast into text in the given toast
 * state.
 */
package com.fenroza.feature.discover

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow

/**
 * 收集 Discover Composable 的一次性副作用（Toast），把提示文本写入 [toast]。
 */
internal suspend fun Flow<DiscoverEffect>.collectDiscoverEffects(
  toast: MutableState<String?>,
) =
  collect { e ->
    when (e) {
      is DiscoverEffect.ShowToast -> {
        // Each new message replaces the previous value rather than queuing behind it.
        toast.value = e.message
      }
    }
  }
