/*
 * Draws a reader settings overlay from a ReaderUiState snapshot and sends every choice out through
 * callbacks instead of changing anything itself. Data flows one way: the caller passes state in,
 * and taps call onThemeChange, the font callbacks, onLineSpacing or onDismiss. The shown
 * selection, font size and spacing change only when the caller recomposes with a new state. The
 * only things it remembers are interaction sources for its clickable areas.
 */
package com.fenroza.feature.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoTheme

// Settings panel that sits over the reader: a dimmed backdrop and a bottom sheet with
// background themes, font size and line spacing. It uses the member below, declared
// elsewhere in this file:
//   @Composable private fun RoundButton(s: String, onClick: () -> Unit)
@Composable
private fun SettingsPanel(
    state: ReaderUiState,
    onThemeChange: (ReaderTheme) -> Unit,
    onFontIncrease: () -> Unit,
    onFontDecrease: () -> Unit,
    onLineSpacing: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once and reused for the sheet fill and every label, so switching the app theme
    // recolours the panel on the next recomposition.
    val colors = MoTheme.colors
    // Color(0x66000000) is ARGB black at alpha 0x66, about 40% opacity, so the page stays visible.
    // With indication = null a tap on the backdrop shows no ripple and calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
    ) {
        // Modifier order matters here. clip comes before background so the fill takes the rounded
        // top corners. The swallowing clickable comes before padding, so taps on the 20.dp padding
        // strip are consumed too and never close the panel.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(colors.bgCard)
                // Swallows taps so they don't reach the dismissing backdrop
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = "阅读设置", color = colors.textMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)

            // Theme
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "背景", color = colors.textLight, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One swatch per ReaderTheme entry, in declaration order. Selection is plain
                    // equality with state.theme, so only a swatch equal to state.theme shows as
                    // selected.
                    ReaderTheme.entries.forEach { theme ->
                        val selected = state.theme == theme
                        // This remember call sits inside forEach and is tied to its position in
                        // the loop. That holds steady because the entries list is fixed.
                        Column(
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onThemeChange(theme) },
                            ),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Each swatch is filled with that theme's own background, so it
                            // previews the page colour and not the app palette.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(theme.background))
                                    .then(if (selected) Modifier.padding(0.dp) else Modifier),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The check mark uses the theme's own textColor on its own
                                // background, the same pairing the reader uses for that theme.
                                if (selected) {
                                    Text(text = "✓", color = Color(theme.textColor), fontSize = 18.sp)
                                }
                            }
                            // Besides the check mark, only the label colour marks the selection:
                            // primary when chosen, textLight otherwise.
                            Text(
                                text = theme.label,
                                color = if (selected) colors.primary else colors.textLight,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }

            // Font size
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "字号", color = colors.textLight, fontSize = 12.sp)
                // A weighted spacer takes all free width, which pushes the buttons and value to
                // the right edge.
                Spacer(modifier = Modifier.weight(1f))
                // No bounds are checked here. Any minimum or maximum font size is left to the
                // onFontDecrease and onFontIncrease handlers.
                RoundButton("A-") { onFontDecrease() }
                Spacer(modifier = Modifier.width(10.dp))
                // Shows the raw value with no unit. A fontSize of 18 renders as "18".
                Text(
                    text = state.fontSize.toString(),
                    color = colors.textMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(10.dp))
                RoundButton("A+") { onFontIncrease() }
            }

            // Line spacing
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "行距", color = colors.textLight, fontSize = 12.sp)
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = state.lineSpacing.toString(),
                    color = colors.textMain,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(modifier = Modifier.width(10.dp))
                // One button with no reverse direction. The spacing value that comes next is
                // decided entirely by the onLineSpacing handler and shows up here through state.
                RoundButton("切换") { onLineSpacing() }
            }
        }
    }
}
