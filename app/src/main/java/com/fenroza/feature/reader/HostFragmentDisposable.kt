/*
 * Disposal result for a Compose effect that resets the shared state it holds to null when the
 * effect leaves composition.
 */
package com.fenroza.feature.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class HostFragmentDisposable<T>(
    private val hostFragmentDelegate: MutableState<T?>,
) : DisposableEffectResult {
    override fun dispose() {
        hostFragmentDelegate.value = null
    }
}
