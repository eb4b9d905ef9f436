/*
 * Draws a small rounded text chip that runs a callback when tapped, using the soft background
 * colour from MoTheme.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoTheme

// Clickable label chip with a soft background and rounded corners, shown without a ripple.
@Composable
private fun CardAction(label: String, tint: Color, onClick: () -> Unit) {
    // Remembered so the same interaction source persists across recompositions instead of being
    // recreated each time.
    val source = remember { MutableInteractionSource() }
    // Modifier order matters: clip comes before background so the fill follows the 14dp corners,
    // and clickable comes before padding so taps on the 10dp by 6dp inset also trigger onClick.
    Text(
        label,
        color = tint,
        fontSize = 11.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MoTheme.colors.bgSoft)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
