/*
 * Renders one book's excerpt group as a collapsible card driven entirely by a BookGroupState. The
 * card holds no state of its own: the caller owns the expanded and loading flags, and tap events
 * go back out through onToggle and onOpenDetail. The header always shows, while the body below it
 * appears only when the group is expanded.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.Excerpt

// Card for one book's excerpt group: a header with cover, title, author and counts
// that toggles the list of the group's excerpts below it.
@Composable
private fun GroupCard(
    state: BookGroupState,
    onToggle: () -> Unit,
    onOpenDetail: (Excerpt) -> Unit,
) {
    val colors = MoTheme.colors
    val group = state.group
    // The remembered interaction source with a null indication makes the whole card, header and
    // body alike, respond to taps without a ripple. Any tap that lands outside an inner clickable
    // calls onToggle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bgCard)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header row keeps its own 14dp padding, so the expanded body below needs only side
        // and bottom padding. The outer 10dp spacing already provides the gap between the two.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // MiniCover always receives a non-null name, because a null bookName becomes an empty
            // string here.
            MiniCover(group.coverPath, group.bookName.orEmpty())
            // A weight of 1f gives the text column all the row width that the cover leaves free,
            // so long titles ellipsize rather than push the cover out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A null or blank book name falls back to a fixed placeholder label.
                Text(
                    text = group.bookName?.takeIf { it.isNotBlank() } ?: "未关联书籍",
                    color = colors.textMain,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When the author is null or blank, no Text is emitted at all, so the header gets
                // shorter instead of showing an empty line.
                group.author?.takeIf { it.isNotBlank() }?.let { author ->
                    Text(
                        text = author,
                        color = colors.textLight,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MetaChip("想法 ${group.noteCount}")
                    MetaChip("划线 ${group.highlightCount}")
                    // The weighted spacer pushes the expand/collapse label to the far right of the
                    // counts row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = if (state.expanded) "收起" else "展开",
                        color = colors.textLight,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        if (state.expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Loading is checked first, so the loading row replaces any items that are already
                // present while loadingItems is true. The empty message appears only once loading
                // has finished with no items.
                when {
                    state.loadingItems -> LoadingRow()
                    state.items.isEmpty() -> Text(
                        text = "暂无条目",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        color = colors.textLight,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    else -> {
                        // Each lambda captures its own card, so a tap opens that card's excerpt
                        // and not the most recently built one.
                        state.items.forEach { card ->
                            GroupItem(excerpt = card.item, onClick = { onOpenDetail(card.item) })
                        }
                    }
                }
            }
        }
    }
}
