/*
 * Renders small pill-shaped labels for excerpt entries: a badge that tells a highlight apart from
 * any other kind, and a row of hashtag chips. Each label clips to a rounded shape before filling
 * its background, so the fill follows the corners, and takes its colors from MoTheme.
 */
package com.fenroza.feature.excerpt

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.visibleExcerptTags

@Composable
fun KindBadge(kind: String) {
    val colors = MoTheme.colors
    // The match is exact: an empty string or "Highlight" falls to the second label and the theme
    // colors.
    val highlight = kind == "highlight"
    Text(
        text = if (highlight) "划线" else "想法",
        fontSize = 9.sp,
        color = if (highlight) Color(0xFF2C6CB0) else colors.primary,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (highlight) Color(0x1F33505C) else colors.sealSoft)
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

@Composable
private fun TagChips(tags: List<String>) {
    val visible = visibleExcerptTags(tags)
    // If filtering leaves nothing, the function returns before emitting a Row, so no empty spacing
    // is laid out.
    if (visible.isEmpty()) return
    // With seven visible tags, only the first four in list order are drawn, each 6.dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // At most four tags are shown.
        visible.take(4).forEach { tag ->
            Text(
                text = "#$tag",
                fontSize = 10.sp,
                color = MoTheme.colors.accentDark,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(MoTheme.colors.sealSoft)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}
