/*
 * Draws one excerpt as a tappable card: a header with a small cover, kind badge, trimmed creation
 * time and book name, then the summary, an optional reflection box, tags and a row of chat, edit
 * and delete actions. All content and the expanded flag come from ExcerptCardState, and every user
 * action is passed back through a callback. The card never changes its own state. Expanding or
 * collapsing the reflection only takes effect when the caller handles onToggleExpanded and
 * recomposes with a new card.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme

/**
 * bookName and coverPath are passed in beside card rather than read from it. A blank bookName
 * makes the header show a placeholder in place of the name.
 */
@Composable
private fun ExcerptCard(
    card: ExcerptCardState,
    bookName: String,
    coverPath: String,
    onOpenDetail: () -> Unit,
    onToggleExpanded: () -> Unit,
    onEdit: () -> Unit,
    onChat: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = MoTheme.colors
    val item = card.item

    // clip comes before background so the fill follows the rounded corners. padding comes after
    // clickable so taps on the padded edge still open the detail. The remembered interaction
    // source stays the same across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bgCard)
            // No ripple on the whole card
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onOpenDetail
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MiniCover(coverPath = coverPath, bookName = bookName)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    KindBadge(item.kind)
                    Spacer(Modifier.weight(1f))
                    // Keeps at most the first 10 characters of createTime, so a 19-character
                    // timestamp shows only its first 10. A null time becomes an empty string, so
                    // the row still lays out.
                    Text(
                        text = item.createTime?.take(10).orEmpty(),
                        color = colors.textLight,
                        fontSize = 10.sp
                    )
                }
                // A blank name, including one made only of spaces, shows the "no linked book"
                // label. Long names are cut to one line with an ellipsis.
                Text(
                    if (bookName.isBlank()) "未关联书籍" else bookName,
                    color = colors.textMain,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // The summary is always clamped to 3 lines, whatever the reflection's expanded state.
        Text(
            item.summary,
            color = colors.textMain,
            fontSize = 14.sp,
            lineHeight = 22.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
        // The whole reflection box is skipped when the reflection is blank, so needsCollapse and
        // expanded have no visible effect then.
        if (card.reflection.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.bgSoft)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("“ 我的想法", color = colors.accentDark, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    // The toggle appears only when needsCollapse is true. Its own clickable takes
                    // the tap first, so tapping it calls onToggleExpanded without also opening the
                    // detail.
                    if (card.needsCollapse) {
                        Text(
                            text = if (card.expanded) "收起" else "展开",
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onToggleExpanded
                            ),
                            color = colors.accent,
                            fontSize = 11.sp
                        )
                    }
                }
                // Expanded removes the line limit by using Int.MAX_VALUE. Collapsed shows 2 lines
                // with an ellipsis.
                Text(
                    card.reflection,
                    color = colors.textSub,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (card.expanded) Int.MAX_VALUE else 2
                )
            }
        }
        TagChips(item.tags)
        // Alignment.End in spacedBy pushes the three actions to the right edge, with 4dp between
        // them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)
        ) {
            CardAction("对话", colors.primaryDark, onChat)
            CardAction("编辑", colors.accentDark, onEdit)
            CardAction("删除", colors.danger, onDelete)
        }
    }
}
