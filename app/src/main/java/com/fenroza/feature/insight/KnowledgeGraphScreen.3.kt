/*
 * Draws a bottom-sheet style detail panel for the selected knowledge node over a full-screen
 * backdrop. Tapping the backdrop calls onDismiss, while taps on the panel itself are absorbed.
 * Until state.selectedDetail is present the panel shows a spinner. Once it is present, the panel
 * shows the node's name and type badge, its summary, and a wrap of chips for its linked nodes.
 * Tapping a chip hands that node to onOpenLinked.
 */
package com.fenroza.feature.insight

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.KnowledgeLinkedNode

/**
 * Reads only state.selectedDetail, so the panel switches from the loading view to the filled view
 * whenever that field changes. Closing the panel and opening a linked node are left to the caller
 * through the two callbacks.
 */
@Composable
private fun NodeDetailPanel(
    state: KnowledgeGraphUiState,
    onDismiss: () -> Unit,
    onOpenLinked: (KnowledgeLinkedNode) -> Unit,
) {
    val colors = MoTheme.colors
    // Remembered so the backdrop keeps one interaction source across recompositions. The null
    // indication means a tap on the backdrop draws no ripple.
    val dismissalSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x40000000))
            .clickable(interactionSource = dismissalSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The panel's no-op clickable consumes taps inside the sheet, so they never reach the
        // outer Box and close the panel by accident.
        val consumeSource = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 500.dp)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(colors.bgCard)
                .clickable(interactionSource = consumeSource, indication = null, onClick = {}) // swallow taps
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val d = state.selectedDetail
            // A null detail is treated as still loading. The fixed 80.dp box keeps the sheet from
            // collapsing while the spinner shows.
            if (d == null) {
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = colors.primary,
                        strokeWidth = 2.dp,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        d.name,
                        modifier = Modifier.weight(1f),
                        color = colors.textMain,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        typeLabel(d.type),
                        color = Color.White,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.primary)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
                // Summary (drop a leading line that repeats the name)
                if (d.summary.isNotBlank()) {
                    // Recomputed only when the summary or the name changes. The first line is
                    // dropped only if, after trimming, it equals the trimmed name. For example,
                    // name "Alpha " and summary "Alpha\nBeta" give "Beta". A summary that is only
                    // the name gives an empty string.
                    val summaryText = remember(d.summary, d.name) {
                        val lines = d.summary.lines()
                        if (lines.firstOrNull()?.trim() == d.name.trim()) {
                            lines.drop(1).joinToString("\n").trim()
                        } else {
                            d.summary
                        }
                    }
                    // The 12-line cap and the inner scroll sit inside the Column, which is already
                    // limited to 500.dp high.
                    Text(
                        summaryText,
                        color = colors.textSub,
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        maxLines = 12,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                }
                // Linked nodes (wrapped chips)
                val linked = remember(d.linkedNodes, d.id) {
                    // Removes links that point back at this node and keeps only the first entry
                    // for each id, in order. For example, ids [A, B, A, self] become [A, B].
                    d.linkedNodes.filter { it.id != d.id }.distinctBy { it.id }
                }
                if (linked.isNotEmpty()) {
                    // The count shown is the size of the filtered list, not of d.linkedNodes.
                    Text("关联节点 · ${linked.size}", color = colors.textLight, fontSize = 12.sp)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The remember inside the loop has no key, so each chip's interaction
                        // source is tied to its position in the list rather than to the link's id.
                        linked.forEach { link ->
                            val chipSource = remember { MutableInteractionSource() }
                            Text(
                                link.name,
                                color = colors.primaryDark,
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(colors.sealSoft)
                                    .clickable(interactionSource = chipSource, indication = null) { onOpenLinked(link) }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
