/*
 * Draws one row of the import sheet's lazy list from a composable lambda that finds its book by
 * index in the captured list. Each row is a rounded card with a soft background. It holds a small
 * book icon, a weighted column with the title and an optional author, and the extract count at the
 * end. All colors come from the supplied MoColors.
 */
package com.fenroza.feature.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoColors
import com.fenroza.core.designsystem.MoRadius

/**
 * 导入面板 LazyColumn 的单项内容：书名、作者（非空白时）与摘录条数。
 */
fun ImportSheetItemContent(
  items: List<ImportBook>,
  colors: MoColors,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // The index must fall inside items, and items must be the same list whose size the lazy list
    // was given.
    val book = items[index]
    // Clip comes before background so the soft fill follows the rounded corners, and the padding
    // comes last so it stays inside the fill.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(MoRadius.sm))
        .background(colors.bgSoft)
        .padding(12.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Icon(
        imageVector = Icons.Filled.Book,
        contentDescription = null,
        tint = colors.primary,
        modifier = Modifier.size(16.dp),
      )
      // weight(1f) gives the text column the leftover width, so the count stays in view and a long
      // title is cut with an ellipsis.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        Text(
          text = book.bookName,
          color = colors.textMain,
          fontSize = 13.sp,
          fontWeight = FontWeight.Medium,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // A blank author, including one made only of whitespace, is skipped so no empty second
        // line appears.
        if (book.author.isNotBlank()) {
          Text(
            text = book.author,
            color = colors.textLight,
            fontSize = 11.sp,
            maxLines = 1,
          )
        }
      }
      // For example, a book with 3 extracts shows "3 条".
      Text(
        text = "${book.extracts.size} 条",
        color = colors.primaryDark,
        fontSize = 11.sp,
      )
    }
}
