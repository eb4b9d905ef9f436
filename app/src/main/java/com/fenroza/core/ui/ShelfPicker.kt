/*
 * Composables for choosing a book from the shelf. BookPickerCard shows the current choice and,
 * when changes are allowed, forwards taps on its row to onClick. ShelfPickerSheet lists ShelfItem
 * entries, highlights the one whose id equals selectedId, and reports row taps through onSelect
 * and backdrop taps through onDismiss. Both draw covers with BookMiniCover, which shows either a
 * cropped remote image or a gradient tile with the book's first character. None of them keep state
 * of their own; the selection and whether the sheet is shown are passed in by the caller.
 */
package com.fenroza.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.toAbsoluteUrl
import com.fenroza.core.model.ShelfItem

/**
 * 书籍摘要卡片：封面 + 书名 + 作者 + 可选的"切换"箭头。
 */
@Composable
fun BookPickerCard(
    label: String,
    bookName: String,
    author: String,
    coverPath: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    canChangeBook: Boolean = true
) {
    val c = MoTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(text = label, color = c.textLight, fontSize = 12.sp)

        // The whole row is the tap target, not the label above it. When canChangeBook is false the
        // clickable is disabled, so onClick never fires. With indication = null, no ripple is
        // drawn.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = canChangeBook,
                    onClick = onClick
                ),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The cover is 44 dp wide, and BookMiniCover's 0.70 aspect ratio makes it about 44 /
            // 0.70 ≈ 62.9 dp tall.
            BookMiniCover(coverPath = coverPath, bookName = bookName, width = 44)
            // weight(1f) gives the text column whatever space is left after the cover and the
            // arrow, so long titles ellipsize instead of pushing the arrow off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A blank name, including one that is only whitespace, falls back to a placeholder
                // drawn in the lighter colour, so an unselected card still shows a visible title.
                Text(
                    text = bookName.ifBlank { "未选择书籍" },
                    color = if (bookName.isNotBlank()) c.textMain else c.textLight,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // When the author is blank, the line is left out entirely rather than drawn empty,
                // so the title sits alone, vertically centred against the cover.
                if (author.isNotBlank()) {
                    Text(
                        text = author,
                        color = c.textSub,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The arrow appears only when the row is clickable, so the visual hint always matches
            // the enabled flag.
            if (canChangeBook) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = "更换书籍",
                    modifier = Modifier.size(20.dp),
                    tint = c.textLight
                )
            }
        }
    }
}

/**
 * Draws a cover of the given width in dp, with height width / 0.70 (36 gives about 51.4 dp),
 * clipped to 6 dp corners. A non-blank coverPath is passed through toAbsoluteUrl and loaded
 * cropped to fill the box. A null or blank path shows a gradient tile instead.
 */
@Composable
fun BookMiniCover(coverPath: String?, bookName: String, width: Int) {
    val c = MoTheme.colors
    Box(
        modifier = Modifier
            .width(width.dp)
            .aspectRatio(0.70f)
            .clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center
    ) {
        // isNullOrBlank sends both a missing path and an empty one to the placeholder branch. In
        // the image branch, the bgSoft background shows wherever the image draws nothing.
        if (!coverPath.isNullOrBlank()) {
            AsyncImage(
                model = coverPath.toAbsoluteUrl(),
                contentDescription = bookName,
                modifier = Modifier.fillMaxSize().background(c.bgSoft),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.linearGradient(listOf(c.reading, c.textMain))
                ),
                contentAlignment = Alignment.Center
            ) {
                // take(1) gives the first character of the name. If that is empty or whitespace,
                // ifBlank substitutes a fixed glyph, so the tile is never left without text.
                Text(
                    bookName.take(1).ifBlank { "书" },
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * 书架选书底部弹层：列出书籍供选择，点击遮罩关闭。
 */
@Composable
fun ShelfPickerSheet(
    items: List<ShelfItem>,
    selectedId: Long,
    onSelect: (ShelfItem) -> Unit,
    onDismiss: () -> Unit
) {
    val c = MoTheme.colors
    // The full-screen dimmed backdrop calls onDismiss for any tap that reaches it. The panel below
    // overrides contentAlignment with its own align.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The panel is anchored to the bottom, takes 62% of the backdrop's height, and rounds only
        // its top corners. Its no-op click lambda is remembered so the same instance is reused
        // across recompositions.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.62f)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(c.bgCard)
                // 拦截点击，避免关闭弹层
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = remember { {} }
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "选择书籍",
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 10.dp),
                color = c.textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            // fillMaxSize fills only the space left below the title inside the panel. The bottom
            // content padding keeps the last row clear of the panel edge. An empty items list
            // leaves just the title showing.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by item.id so they keep their identity when the list changes. Ids
                // must be unique, because duplicate keys make LazyColumn throw.
                items(items, key = { it.id }) { item ->
                    val isSel = selectedId == item.id
                    // Selection is a plain id comparison, so no row is highlighted when selectedId
                    // matches no item. Tapping any row, including the selected one, calls
                    // onSelect. The sheet does not close itself; that is left to the caller.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(MoRadius.sm))
                            .background(if (isSel) c.sealSoft else c.bg)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onSelect(item) }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A narrower 36 dp cover keeps the list rows more compact than the card.
                        BookMiniCover(coverPath = item.book.coverPath, bookName = item.book.bookName, width = 36)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                text = item.book.bookName,
                                color = c.textMain,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Unlike BookPickerCard, the author Text is always present here, even
                            // when blank, so every row keeps the same two-line layout.
                            Text(
                                text = item.book.author,
                                color = c.textLight,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The check mark has a null contentDescription; the highlighted row
                        // background marks the same selection.
                        if (isSel) {
                            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = c.primary)
                        }
                    }
                }
            }
        }
    }
}
