/*
 * Draws two private reader controls: a pill-shaped tappable label and a contents overlay that dims
 * the whole screen and shows a side panel naming the current chapter. Both take their colors from
 * MoTheme and pass a null indication to clickable, so taps show no ripple. The overlay closes
 * through onDismiss when the dimmed area is tapped, while the panel consumes its own taps.
 */
package com.fenroza.feature.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme

@Composable
private fun RoundButton(label: String, onClick: () -> Unit) {
    val c = MoTheme.colors
    // The interaction source is remembered so the same instance survives recomposition, as
    // clickable needs one when an explicit indication, here none, is given.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(c.bgSoft)
            .clickable(source, null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(label, fontSize = 12.sp, color = c.textMain)
    }
}

@Composable
private fun TocPanel(chapterTitle: String, onDismiss: () -> Unit) {
    val c = MoTheme.colors
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(source, null, onClick = onDismiss)
    ) {
        val panelSource = remember { MutableInteractionSource() }
        // The panel is aligned to the right edge and given a fixed 280dp width before fillMaxSize,
        // so the width stays 280dp and only the height fills the screen.
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(280.dp)
                .fillMaxSize()
                .background(c.bgCard)
                // Swallows taps so clicks inside the panel don't dismiss it
                .clickable(panelSource, null) {}
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("目录", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = c.textMain)
            // The current-chapter line appears only when the title has non-whitespace characters;
            // an empty or blank title leaves just the heading and the note.
            if (chapterTitle.isNotBlank()) {
                Text(
                    "当前：$chapterTitle",
                    fontSize = 12.sp,
                    color = c.primaryDark,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(c.sealSoft)
                        .padding(10.dp)
                )
            }
            Text(
                "完整目录将在后续版本接入 Readium 的 tableOfContents。",
                fontSize = 11.sp, color = c.textLight, lineHeight = 17.sp
            )
        }
    }
}
