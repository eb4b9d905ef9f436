/*
 * Copies each view-model toast into the state, replacing the previous text.
 */
package com.fenroza.feature.excerpt

import androidx.compose.runtime.MutableState

private suspend fun collectExcerptToasts(
    viewModel: ExcerptViewModel,
    toast: MutableState<String>
) {
    viewModel.toasts.collect { toast.value = it }
}
