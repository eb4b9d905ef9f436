/*
 * One search result: a small cover, the title with author and publisher, the Douban score, and an
 * add-to-shelf action that shows a spinner while adding and a done label once the book is shelved.
 */
package com.fenroza.feature.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.BookInfo
import com.fenroza.core.ui.BookMiniCover

/**
 * Stateless: the caller decides isAdding and isAlreadyAdded and owns both callbacks. A tap
 * anywhere on the card calls onOpenBook, except on the add pill, whose own clickable takes the tap
 * and calls onAdd instead.
 */
@Composable
fun SearchResultRow(
    book: BookInfo,
    isAdding: Boolean,
    isAlreadyAdded: Boolean,
    onAdd: () -> Unit,
    onOpenBook: () -> Unit,
) {
    val c = MoTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .clickable(onClick = onOpenBook)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BookMiniCover(book.coverPath, book.bookName, 44)
        // weight(1f) gives the text column whatever width the cover and the trailing action leave,
        // so long text is cut with an ellipsis instead of pushing the action off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A blank name, including one of only spaces, falls back to the 未知书名 placeholder.
            Text(
                book.bookName.ifBlank { "未知书名" },
                color = c.textMain,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Author and publisher are each dropped when null or blank. For author "A" and
            // publisher "P" the line reads "A · P"; with publisher " " it reads "A"; with neither,
            // meta is empty and the line is left out.
            val meta = listOfNotNull(book.author?.takeIf { it.isNotBlank() }, book.publisher?.takeIf { it.isNotBlank() })
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(" · "), color = c.textLight, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The score line appears only for a non-null score above zero, so 0 is treated like no
            // score; a score of 8.5 shows as "豆瓣 8.5".
            book.doubanScore?.takeIf { it > 0 }?.let {
                Text("豆瓣 $it", color = c.gold, fontSize = 11.sp)
            }
        }
        when {
            // isAlreadyAdded is checked first, so if both flags are true the done label wins and
            // no spinner shows.
            isAlreadyAdded -> Text("已加入", color = c.textLight, fontSize = 12.sp)
            // While adding, the spinner takes the button's place, so there is nothing to tap again
            // until the flag clears.
            isAdding -> CircularProgressIndicator(modifier = Modifier.size(18.dp), color = c.primary, strokeWidth = 2.dp)
            else -> Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.primary)
                    .clickable(onClick = onAdd)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text("加入书架", color = Color.White, fontSize = 12.sp)
            }
        }
    }
}
