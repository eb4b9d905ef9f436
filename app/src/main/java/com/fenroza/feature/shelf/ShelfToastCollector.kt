/*
 * Receives shelf effects and writes each toast message into a state holder that the UI reads.
 */
package com.fenroza.feature.shelf

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** 把书架的 Toast 副作用桥接到本地展示状态的收集器。 */
internal class ShelfToastCollector(
    private val toast: MutableState<String?>,
) : FlowCollector<ShelfEffect> {
    override suspend fun emit(effect: ShelfEffect) {
        // A newer message replaces any that has not yet been shown.
        when (effect) {
            is ShelfEffect.ShowToast -> toast.value = effect.message
        }
    }
}
