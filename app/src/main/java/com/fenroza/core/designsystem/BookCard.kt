/*
 * Draws a book as a tile: a 3:4 cover area, an optional status badge over the cover's top-left
 * corner, and a one-line title and author below it. BookCard builds a single modifier chain from
 * the caller's modifier, the optional width and the optional click handler. It then lays out the
 * column, reading theme colors once and sharing them with every child. ReadStatus.color maps each
 * status to the theme color used for the badge background.
 */
package com.fenroza.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.fenroza.core.model.ReadStatus

/**
 * 书籍卡片：3:4 比例封面 + 可选状态徽章 + 书名与作者。
 * 状态徽章颜色按 READING/WANT/DONE 区分，status 为 null 时不显示徽章。
 *
 * `width == null` 时跳过默认宽度，由调用方提供。
 */
@Composable
fun BookCard(
    bookName: String,
    author: String,
    coverPath: String?,
    status: ReadStatus?,
    modifier: Modifier = Modifier,
    width: Dp? = 100.dp,
    onClick: (() -> Unit)? = null,
) {
    val colors = MoTheme.colors
    // The caller's modifier comes first, then the width, then the click handler, so the tap area
    // is the width-constrained card. The remembered interaction source with a null indication
    // accepts taps without showing a ripple. When onClick is null, no clickable modifier is added
    // at all, so the card takes no taps.
    val clickable = modifier
        .let { if (width != null) it.width(width) else it }
        .let { if (onClick != null) it.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
        ) else it }

    Column(
        modifier = clickable,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Height follows from the width, at four thirds of it. With the default 100.dp width, the
        // cover is about 133dp tall. The badge is drawn after the cover inside this same Box, so
        // it sits on top of it.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(3f / 4f),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null, empty or whitespace-only path takes the placeholder branch, so the image
            // loader only ever gets a non-blank path.
            if (!coverPath.isNullOrBlank()) {
                // Crop scales the image to fill the whole 3:4 frame whatever its own shape. The
                // bgSoft background sits behind the image and shows through until it draws.
                AsyncImage(
                    model = coverPath.toAbsoluteUrl(),
                    contentDescription = bookName,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.bgSoft),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // 无封面时展示渐变底色 + 首字
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(colors.reading, colors.textMain),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // For an empty name, take(1) gives "", and ifBlank turns it into the fallback
                    // character. A name that starts with a space also gets the fallback.
                    Text(
                        text = bookName.take(1).ifBlank { "书" },
                        color = colors.white,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Only the top-start and bottom-end corners are rounded, so the badge sits flush in
            // the cover's rounded corner and points into the cover.
            if (status != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .clip(
                            RoundedCornerShape(
                                topStart = 8.dp,
                                topEnd = 0.dp,
                                bottomEnd = 8.dp,
                                bottomStart = 0.dp,
                            ),
                        )
                        .background(status.color(colors))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = status.label,
                        color = colors.white,
                        fontSize = 9.sp,
                    )
                }
            }
        }

        // Title and author are each limited to one line with an ellipsis, which keeps cards in a
        // row at the same height whatever the text length.
        Text(
            text = bookName.ifBlank { "未知书名" },
            color = colors.textMain,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = author.ifBlank { "佚名" },
            color = colors.textLight,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The when has no else branch, so adding a ReadStatus entry stops compiling until it is given a
 * color here.
 */
fun ReadStatus.color(colors: MoColors): Color = when (this) {
    ReadStatus.WANT -> colors.want
    ReadStatus.READING -> colors.reading
    ReadStatus.DONE -> colors.done
}
