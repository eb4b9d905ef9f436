/*
 * Renders small shared pieces of the excerpt screen: a selectable filter chip, a centred loading
 * spinner row and a book-cover thumbnail. All three read their colours from MoTheme.colors, so
 * they follow the current theme. The thumbnail loads a remote cover through Coil when a path is
 * present and otherwise draws a gradient tile with the title's first character.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.toAbsoluteUrl

/**
 * Selectable filter chip; clicks show no ripple indication.
 */
@Composable
private fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = MoTheme.colors
    // Remembered so the same interaction source survives recomposition rather than being recreated
    // on every pass.
    val interaction = remember { MutableInteractionSource() }
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes after clickable so the padded area also takes taps.
    Text(
        label,
        fontSize = 12.sp,
        color = if (selected) c.white else c.textSub,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) c.primary else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/**
 * Full-width row with 8dp vertical padding and a centred 20dp spinner in the primary colour.
 */
@Composable
fun LoadingRow() {
    val c = MoTheme.colors
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(20.dp), color = c.primary, strokeWidth = 2.dp)
    }
}

@Composable
private fun MiniCover(coverPath: String?, bookName: String, width: Int = 42) {
    val c = MoTheme.colors
    // Height is width divided by 0.75, so the default width of 42 gives 42dp by 56dp; the clip
    // rounds both the image and the placeholder.
    Box(
        Modifier.width(width.dp).aspectRatio(0.75f).clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Null, empty or whitespace-only paths go to the placeholder, so no image request is made
        // for them.
        if (!coverPath.isNullOrBlank()) {
            AsyncImage(
                model = toAbsoluteUrl(coverPath), contentDescription = bookName,
                modifier = Modifier.fillMaxSize().background(c.bgSoft), contentScale = ContentScale.Crop,
            )
        } else {
            // No cover: gradient placeholder with the first letter of the title
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.linearGradient(listOf(c.reading, c.textMain))),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name yields "" and a leading space yields " "; both are blank, so the
                // fixed fallback character is shown.
                Text(bookName.take(1).ifBlank { "书" }, color = Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
