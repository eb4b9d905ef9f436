package com.fenroza.feature.shelf

import androidx.compose.runtime.MutableState

/** 收集 [ShelfViewModel] 的副作用并桥接为本地 Toast 文案。 */
internal suspend fun collectShelfEffects(
    viewModel: ShelfViewModel,
    toast: MutableState<String?>,
) = viewModel.effects.collect(ShelfToastCollector(toast))
