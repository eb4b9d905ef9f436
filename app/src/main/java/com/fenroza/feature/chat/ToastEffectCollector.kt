/*
 * Collects chat effects and writes each ShowToast message into the toast state passed in by the
 * caller.
 */
package com.fenroza.feature.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ToastEffectCollector(
    private val toast: MutableState<String>,
) : FlowCollector<ChatEffect> {
    override suspend fun emit(value: ChatEffect) {
        when (value) {
            is ChatEffect.ShowToast -> toast.value = value.message
        }
    }
}
