/*
 * Small Compose pieces for detail screens. Each reads MoTheme.colors when it composes, so it
 * follows whichever light or dark palette the theme has provided. The card column hosts the other
 * pieces, which show counts, tags and bulleted lines.
 */
package com.fenroza.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A full-width card on bgCard whose children stand 10 dp apart. */
@Composable
fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // background so the 14 dp inset stays inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(MoTheme.colors.bgCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** A bold number over its label. */
@Composable
fun CountCell(label: String, value: Int) {
    val colors = MoTheme.colors
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The number is interpolated as is, with no grouping or formatting, so 12000 shows as
        // "12000".
        Text("$value", color = colors.textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = colors.textLight, fontSize = 11.sp)
    }
}

/** Tags as small seal-coloured chips that wrap. */
@Composable
fun TagChips(items: List<String>) {
    val colors = MoTheme.colors
    // FlowRow moves chips to a new row when the width runs out, with 6 dp between chips and
    // between rows. An empty list draws nothing.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { tag ->
            Text(
                tag,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(colors.sealSoft).padding(horizontal = 9.dp, vertical = 3.dp),
                color = colors.primaryDark,
                fontSize = 12.sp,
            )
        }
    }
}

/** A small label over its lines, each shown as "· line". */
@Composable
fun LabeledLines(label: String, lines: List<String>) {
    val colors = MoTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, color = colors.textLight, fontSize = 11.sp)
        // Each entry becomes its own Text prefixed with "· ". An empty list leaves only the label.
        lines.forEach { Text("· $it", color = colors.textMain, fontSize = 13.sp, lineHeight = 19.sp) }
    }
}
