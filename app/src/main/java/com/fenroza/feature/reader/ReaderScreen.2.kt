/*
 * Holds small reader UI helpers: two functions that return the current value of a Compose state
 * holder, and a compact icon button for toolbar-style actions.
 */
package com.fenroza.feature.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * When called during composition, reading value subscribes the caller, so it recomposes whenever
 * the state changes.
 */
private fun currentText(state: MutableState<String>) = state.value

private fun currentHostFragment(state: MutableState<ReaderHostFragment>) = state.value

// 40dp clickable box without ripple indication, holding a centered 19dp tinted icon.
@Composable
private fun ToolButton(icon: ImageVector, tint: Color, onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions, so clickable always gets the
    // same instance.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(40.dp)
            .clickable(source, null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // With a null contentDescription, the icon gives accessibility services no label of its
        // own.
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = tint)
    }
}
