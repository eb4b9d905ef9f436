/*
 * Collects the view model's effects and writes each ShowToast message into the shared toast state,
 * where the UI can read it.
 */
package com.fenroza.feature.insight

import androidx.compose.runtime.MutableState

class KnowledgeGraphEffectCollector(
    private val viewModel: KnowledgeGraphViewModel,
    private val toastState: MutableState<String?>
) {
    suspend fun collect() {
        viewModel.effects.collect { effect ->
            when (effect) {
                is KnowledgeGraphEffect.ShowToast -> toastState.value = effect.message
            }
        }
    }
}
