/*
 * One weekly or monthly insight report in the list: title, period and a preview of the text, with
 * a dot while the report is unread.
 */
package com.fenroza.feature.report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.fenroza.core.model.InsightReportItem
import com.fenroza.core.model.cleanReportText

/**
 * Draws one weekly or monthly insight report as a rounded card with the same layout as the daily
 * card. The preview text is cleaned before display, and a period line stands where the daily card
 * shows its counts.
 */
@Composable
fun InsightCard(item: InsightReportItem, onClick: () -> Unit) {
    val c = MoTheme.colors
    // Keyed on reportPreview, so cleanReportText runs again only when the preview string changes,
    // not on every recomposition.
    val preview = remember(item.reportPreview) { cleanReportText(item.reportPreview) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The unread dot comes before the title, so it moves the title right only for unread
            // reports.
            if (!item.isRead) Box(Modifier.size(6.dp).clip(CircleShape).background(c.sealRed))
            // weight(1f) limits the title to the width left after the dot, so the one-line
            // ellipsis cuts at the row's right edge.
            Text(
                item.displayTitle,
                color = c.textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        // periodSubtitle takes periodStart and periodEnd from metadata, and uses reportDate when
        // the end is blank or metadata is null. A start "A" with end "B" gives "A ~ B". A blank
        // start, or a start equal to the end, shows the end alone.
        Text(periodSubtitle(item.metadata, item.reportDate), color = c.textLight, fontSize = 11.sp)
        // This tests the cleaned text, so a preview that is blank after cleaning draws nothing
        // here.
        if (preview.isNotBlank()) {
            Text(preview, color = c.textSub, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
