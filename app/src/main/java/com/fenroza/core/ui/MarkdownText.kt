/*
 * Renders a Markdown string as a vertical stack of Compose elements, one per parsed block. Each
 * block from parseMarkdown maps to a Text, Row or Box. The inline spans of paragraphs, headings,
 * bullets and quotes go through toAnnotated, which turns each span's flags into a SpanStyle.
 * Colors cascade through the defaults: strongColor falls back to color, and the italic and code
 * colors fall back to strongColor, so passing one color styles everything.
 */
package com.fenroza.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.MarkdownBlock
import com.fenroza.core.model.MarkdownSpan
import com.fenroza.core.model.parseMarkdown

/**
 * A compact Markdown renderer.
 * Blocks (heading/bullet/quote/code/divider) and inline styling are parsed by
 * [parseMarkdown]; this maps them onto Compose text.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    lineHeight: TextUnit = 22.sp,
    color: Color = MoTheme.colors.textMain,
    strongColor: Color = color,
    italicColor: Color = strongColor,
    codeColor: Color = strongColor,
) {
    // Keyed on text only, so changing colors or sizes recomposes without parsing again.
    val blocks = remember(text) { parseMarkdown(text) }
    // Read once and handed to every toAnnotated call as the background for inline code spans.
    val codeBg = MoTheme.colors.bgSoft
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Heading sizes grow from the base size: with the defaults of 14sp and 22sp, level 1
        // renders at 18sp, level 2 at 16sp and any other level at 15sp, all at 24sp line height.
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Paragraph -> Text(
                    block.spans.toAnnotated(strongColor, italicColor, codeColor, codeBg),
                    color = color, fontSize = fontSize, lineHeight = lineHeight
                )
                is MarkdownBlock.Heading -> Text(
                    block.spans.toAnnotated(strongColor, italicColor, codeColor, codeBg),
                    modifier = Modifier.padding(top = 2.dp),
                    color = color,
                    fontSize = when (block.level) { 1 -> (fontSize.value + 4).sp; 2 -> (fontSize.value + 2).sp; else -> (fontSize.value + 1).sp },
                    fontWeight = FontWeight.SemiBold, lineHeight = (lineHeight.value + 2).sp
                )
                is MarkdownBlock.Bullet -> Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The marker is its own Text, so wrapped lines of the body stay indented past
                    // it instead of flowing underneath.
                    Text(text = block.marker, color = strongColor,
                        fontSize = fontSize, lineHeight = lineHeight)
                    // Weight 1f gives the body the width left after the marker and the 6dp gap, so
                    // long text wraps inside the row.
                    Text(
                        block.spans.toAnnotated(strongColor, italicColor, codeColor, codeBg),
                        modifier = Modifier.weight(1f),
                        color = color, fontSize = fontSize, lineHeight = lineHeight
                    )
                }
                is MarkdownBlock.Quote -> Row(modifier = Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // The row measures at IntrinsicSize.Min height, which is the quote text's
                    // height, so fillMaxHeight stretches this 2dp bar exactly alongside the text.
                    Box(
                        Modifier
                            .width(2.dp)
                            .fillMaxHeight()
                            .background(MoTheme.colors.accent.copy(alpha = 0.5f))
                    )
                    // Quote text is dimmed to 85% opacity and set 1sp smaller, 13sp at the default
                    // size.
                    Text(
                        block.spans.toAnnotated(strongColor, italicColor, codeColor, codeBg),
                        modifier = Modifier.weight(1f),
                        color = color.copy(alpha = 0.85f),
                        fontSize = (fontSize.value - 1).sp, lineHeight = lineHeight
                    )
                }
                is MarkdownBlock.Code -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MoTheme.colors.bgSoft)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // block.code is a plain String, so no span styling applies here; at the
                    // defaults it is 13sp with a 20sp line height.
                    Text(block.code, color = color.copy(alpha = 0.9f),
                        fontSize = (fontSize.value - 1).sp,
                        fontFamily = FontFamily.Monospace, lineHeight = (lineHeight.value - 2).sp)
                }
                // Vertical padding comes before height, so the divider takes 5dp of space but
                // paints only the middle 1dp line.
                MarkdownBlock.Divider -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                        .height(1.dp)
                        .background(MoTheme.colors.borderLight)
                )
            }
        }
    }
}

/**
 * Each span gets its own withStyle scope, so styles never carry into the next span. Fields left
 * null or Unspecified fall back to the enclosing Text's color, weight and font.
 */
private fun List<MarkdownSpan>.toAnnotated(
    strongColor: Color,
    italicColor: Color,
    codeColor: Color,
    codeBackground: Color,
): AnnotatedString = buildAnnotatedString {
    forEach { span ->
        withStyle(
            SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
                color = when {
                    // Color precedence is bold, then italic, then code. A span that is both bold
                    // and code gets strongColor, yet it still gets the code background and the
                    // monospace font.
                    span.bold -> strongColor
                    span.italic -> italicColor
                    span.code -> codeColor
                    else -> Color.Unspecified
                },
                background = if (span.code) codeBackground else Color.Unspecified,
                fontFamily = if (span.code) FontFamily.Monospace else null,
            )
        ) { append(span.text) }
    }
}
