/*
 * Collects the view model's effects, writing toast messages into the given state.
 */
package com.fenroza.feature.profile

import androidx.compose.runtime.MutableState

internal suspend fun ProfileViewModel.collectProfileEffects(
    toast: MutableState<String>,
) {
    effects.collect(ProfileEffectCollector(toast))
}
