/*
 * Renders small excerpt list pieces with Compose: a rounded pill label and a tappable card that
 * stacks a header row, a summary and tags. Both take their colors from MoTheme, and the card
 * passes taps to the caller's onClick without holding any state of its own.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.Excerpt

@Composable
internal fun MetaChip(text: String) {
    // Clip comes before background so the fill takes the rounded shape, and padding comes last so
    // it sits inside the pill.
    val colors = MoTheme.colors
    Text(
        text = text,
        color = colors.accentDark,
        fontSize = 10.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.sealSoft)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

@Composable
internal fun GroupItem(excerpt: Excerpt, onClick: () -> Unit) {
    val colors = MoTheme.colors
    // Remembered so the same source survives recomposition; with indication set to null, taps show
    // no ripple or pressed feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Clickable is applied before padding, so the whole card, padding area included, receives
    // taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colors.bgSoft)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindBadge(excerpt.kind)
            // The weighted spacer takes up the leftover width, which pushes the date to the row's
            // right edge.
            Spacer(Modifier.weight(1f))
            // Only the leading date part of the timestamp is shown
            Text(
                text = excerpt.createTime?.take(10).orEmpty(),
                color = colors.textLight,
                fontSize = 10.sp,
            )
        }
        // Capping the summary at three lines with an ellipsis keeps each card's height bounded.
        Text(
            text = excerpt.summary,
            color = colors.textMain,
            fontSize = 13.sp,
            lineHeight = 21.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        TagChips(excerpt.tags)
    }
}
