/*
 * Builds a fixed-width share card as a single composable tree from a book's title, author, cover,
 * page label, an excerpt, an optional reflection and a date. The card is stacked top to bottom: a
 * gradient header with decorative overlays, a book row with the cover and metadata, the quoted
 * excerpt, an optional reflection block, and a footer. Blank inputs drop their rows or fall back
 * to fixed placeholder text, so the card always renders. ShareCover draws the cover slot, and the
 * file-private palette below keeps both composables on one colour scheme.
 */
package com.fenroza.feature.excerpt

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.model.formatPageLabel

/**
 * File-private palette shared by ExcerptShareCard and ShareCover; a colour change here restyles
 * both.
 */
private val SharePaper = Color(0xFFF4ECDC)
private val ShareDivider = Color(0xFFE8DCC8)
private val ShareInkStart = Color(0xFF6E232B)
private val ShareInkEnd = Color(0xFF8C2F39)
private val ShareInkDeep = Color(0xFF3D2B1F)
private val ShareInkSoft = Color(0xFF6B5A47)
private val ShareInkFaint = Color(0xFFA99B8A)
private val ShareGold = Color(0xFFB08D57)
private val ShareGoldDeep = Color(0xFF9A7A4A)
private val ShareGoldLight = Color(0xFFC9AD7E)

/**
 * Renders the whole card from plain values with no state of its own, so the same inputs always
 * produce the same layout; coverBitmap and pageNum may be null.
 */
@Composable
fun ExcerptShareCard(
    bookName: String,
    author: String,
    coverBitmap: Bitmap?,
    pageNum: String?,
    content: String,
    reflection: String,
    date: String,
) {
    // The width is fixed at 375dp rather than filling its parent, so the card keeps the same
    // proportions wherever it is placed. Because clip comes before background, the paper fill is
    // cut to the 16dp rounded corners, and any child drawn past the edge is trimmed too.
    Column(
        modifier = Modifier
            .width(375.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(SharePaper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The end padding of 60dp, against 24dp at the start, limits the header text to 375 − 24 −
        // 60 = 291dp. This keeps the text clear of the ribbon overlaid on the right.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(ShareInkStart, ShareInkEnd),
                    ),
                )
                .padding(start = 24.dp, top = 26.dp, end = 60.dp, bottom = 22.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "EXCERPT",
                    color = ShareGoldLight,
                    fontSize = 11.sp,
                    letterSpacing = 3.sp,
                )
                Text(
                    text = "墨收清句藏心卷，伴读人间万种思",
                    color = Color(0xFFECE2CF),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 23.sp,
                )
            }
            // Offset children do not change the Box's measured size, so this 100dp disc can reach
            // above the header (y = −20dp) and past the card's right edge. The outer rounded clip
            // then trims it to a partial disc. Its colour alpha of 0x26 is about 15% opacity.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 295.dp, y = (-20).dp)
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(Color(0x26B08D57)),
            )
            // The ribbon body is 36dp wide and 70dp tall. The triangle below uses the same x
            // offset and width, so the two line up edge to edge.
            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 319.dp)
                    .width(36.dp)
                    .height(70.dp)
                    .background(Brush.verticalGradient(listOf(ShareGold, ShareGoldDeep)))
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The newline stacks the two characters so they read vertically down the narrow
                // ribbon.
                Text(
                    text = "墨\n读",
                    color = Color(0xFFF3E7CF),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )
            }
            // Downward-pointing triangle that finishes the bookmark ribbon
            Canvas(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = 319.dp, y = 70.dp)
                    .width(36.dp)
                    .height(8.dp),
            ) {
                // With the Canvas at 36dp × 8dp, the vertices are (0,0), (36,0) and the tip at
                // (18,8) in dp terms. Its y offset of 70dp equals the ribbon height, so the
                // triangle starts exactly at the ribbon's bottom edge.
                val path = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(size.width, 0f)
                    lineTo(size.width / 2f, size.height)
                    close()
                }
                // The fill uses the same colour as the bottom stop of the ribbon's vertical
                // gradient, so no seam shows where they meet.
                drawPath(path, ShareGoldDeep)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cover always takes a fixed 64dp × 90dp. The metadata column's weight(1f) then
            // claims all remaining row width after the 14dp gap.
            ShareCover(bitmap = coverBitmap, bookName = bookName)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title shows a fixed placeholder instead. Long titles wrap to at most two
                // lines and end with an ellipsis.
                Text(
                    text = bookName.ifBlank { "未知书名" },
                    color = ShareInkDeep,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // When the author is blank the Text is skipped entirely, so no empty line or extra
                // 4dp gap appears.
                if (author.isNotBlank()) {
                    Text(
                        text = author,
                        color = ShareInkSoft,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The page label is computed by formatPageLabel and shown only when that result is
                // not blank.
                val pageLabel = formatPageLabel(pageNum)
                if (pageLabel.isNotBlank()) {
                    Text(
                        text = pageLabel,
                        color = ShareInkFaint,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 26.dp, end = 24.dp, bottom = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The Box stacks children in declaration order, so this oversized quote mark is drawn
            // first and the excerpt paints over it. The negative offsets pull it up and left of
            // the text origin, and its 0x40 alpha makes it about 25% opaque.
            Text(
                text = "“",
                color = Color(0x40B08D57),
                fontSize = 56.sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = (-2).dp, y = (-24).dp),
            )
            // The excerpt has no maxLines, so the card grows vertically to fit any length of text.
            Text(
                text = content,
                color = ShareInkDeep,
                fontSize = 15.sp,
                lineHeight = 28.sp,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp),
            )
        }
        // The whole reflection block, including its divider heading, appears only when reflection
        // has non-whitespace content.
        if (reflection.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The two weight(1f) lines split the width left over after the label equally.
                // Their gradients are mirrored so each fades out away from the label.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(
                                Brush.horizontalGradient(listOf(Color.Transparent, ShareDivider)),
                            ),
                    )
                    Text(
                        text = "思考与感悟",
                        color = ShareInkEnd,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.5.sp,
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(1.dp)
                            .background(
                                Brush.horizontalGradient(listOf(ShareDivider, Color.Transparent)),
                            ),
                    )
                }
                Text(
                    text = reflection,
                    color = ShareInkSoft,
                    fontSize = 14.sp,
                    lineHeight = 25.sp,
                )
            }
        }
        // The footer tint's alpha of 0x0F is about 6% opacity, a faint band over the paper colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0x0FB08D57))
                .padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "墨读 FenroZa",
                    color = ShareInkStart,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = date,
                    color = ShareInkFaint,
                    fontSize = 11.sp,
                )
            }
            // The weighted Spacer takes all free width, pushing the tagline to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            Text(
                text = "私人阅读伴侣 · AI伴读",
                color = ShareInkFaint,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Fills the 64dp × 90dp cover slot with either the supplied bitmap or a gradient placeholder that
 * shows the book's first character. The clip rounds the corners in both cases.
 */
@Composable
private fun ShareCover(bitmap: Bitmap?, bookName: String) {
    Box(
        modifier = Modifier
            .width(64.dp)
            .height(90.dp)
            .clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // ContentScale.Crop scales the bitmap to cover the whole slot while keeping its aspect
        // ratio, cutting off any overflow. The background shows through any transparent pixels.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = bookName,
                modifier = Modifier
                    .size(width = 64.dp, height = 90.dp)
                    .background(ShareDivider),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(width = 64.dp, height = 90.dp)
                    .background(
                        Brush.linearGradient(listOf(Color(0xFFD4A574), Color(0xFF8B6F47))),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // take(1) yields the first character, or an empty string for an empty name. If the
                // result is blank, because the name is empty or starts with whitespace, the fixed
                // fallback glyph is used.
                Text(
                    text = bookName.take(1).ifBlank { "书" },
                    color = Color(0xE6FFFFFF),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
