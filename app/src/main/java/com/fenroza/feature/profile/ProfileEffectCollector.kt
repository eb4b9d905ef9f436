/*
 * Receives profile effects from a flow and writes each toast message into shared Compose state.
 */
package com.fenroza.feature.profile

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileEffectCollector(
    private val toast: MutableState<String>,
) : FlowCollector<ProfileEffect> {
    override suspend fun emit(value: ProfileEffect) {
        // Each new message replaces the previous one.
        when (value) {
            is ProfileEffect.ShowToast -> toast.value = value.message
        }
    }
}
