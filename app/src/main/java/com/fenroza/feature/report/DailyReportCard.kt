/*
 * One daily report in the list: date, title, activity counts and the summary, with a dot while
 * the report is unread.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.ReportItem

/**
 * Draws one daily report as a rounded card. clickable comes after clip and background and before
 * padding, so the tap ripple fills the whole rounded shape, the 14 dp inset included.
 */
@Composable
fun DailyReportCard(item: ReportItem, onClick: () -> Unit) {
    val c = MoTheme.colors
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
            // The 6 dp dot is drawn only while the report is unread. It sits before the date, so a
            // read report's row starts with the date itself.
            if (!item.isRead) Box(Modifier.size(6.dp).clip(CircleShape).background(c.sealRed))
            // weight(1f) lets the date take all the width that is left, which pushes the counts
            // text to the right end of the row.
            Text(item.reportDate, color = c.textLight, fontSize = 11.sp, modifier = Modifier.weight(1f))
            // dailySubtitle leaves out zero counts, so (3, 1, 0) gives two parts joined by " · ".
            // All zeros give an empty string, and the check on the next line then draws no text at
            // all.
            val counts = dailySubtitle(item.conversationCount, item.bookCount, item.excerptCount)
            if (counts.isNotBlank()) Text(counts, color = c.textLight, fontSize = 11.sp)
        }
        // A blank title falls back to a fixed label. The title is cut to one line and ends in an
        // ellipsis when too long.
        Text(
            item.title.ifBlank { "阅读日报" },
            color = c.textMain,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank summary takes no space at all. Otherwise it shows at most three lines, ending in
        // an ellipsis.
        if (item.summary.isNotBlank()) {
            Text(item.summary, color = c.textSub, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
