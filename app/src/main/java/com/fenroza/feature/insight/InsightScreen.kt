/*
 * The knowledge insight report: overview, graph counts, a donut of reading domains, top concepts,
 * strengths and gaps, recent evolution, open questions and recommended books grouped by kind. A
 * recommended book opens through onOpenBook; the header refreshes the report. Toasts come from
 * the view model's effects.
 */
package com.fenroza.feature.insight

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.BackTitleBar
import com.fenroza.core.designsystem.BarAction
import com.fenroza.core.designsystem.CountCell
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.InfoCard
import com.fenroza.core.designsystem.LabeledLines
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.TagChips
import com.fenroza.core.designsystem.ToastOverlay
import com.fenroza.core.model.DomainStat
import kotlinx.coroutines.delay

/** Donut and legend colours, one per shown domain. */
private val DomainColors = listOf(
    Color(0xFF8A6F45), Color(0xFF33505C), Color(0xFF5A7A5F),
    Color(0xFFB08442), Color(0xFF8E2620), Color(0xFF9B968D),
)

@Composable
fun InsightScreen(
    onBack: () -> Unit,
    onOpenBook: (bookId: Long, bookName: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: InsightViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Unlike the home tab, the toast here is nullable: null means no toast, and the timer below
    // ignores null or blank text.
    val toast = remember { mutableStateOf<String?>(null) }
    val colors = MoTheme.colors

    LaunchedEffect(viewModel) {
        // Effects are collected only while STARTED; repeatOnLifecycle cancels and restarts the
        // collector as the screen stops and starts.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectToastEffects(viewModel, toast) }
    }
    // A new message changes the key and restarts the two-second wait; clearing to null relaunches
    // the effect, which then does nothing.
    LaunchedEffect(toast.value) {
        if (!toast.value.isNullOrBlank()) { delay(2000); toast.value = null }
    }

    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            BackTitleBar("知识洞察", onBack) {
                // Only the label changes while isRefreshing; the action still calls refresh on
                // every tap.
                BarAction(if (state.isRefreshing) "刷新中…" else "刷新") { viewModel.refresh() }
            }

            // Read once into a local so the branches below can test it and the else branch can use
            // it as non-null.
            val insight = state.insight
            when {
                // The spinner shows only while loading with no earlier insight, so a reload over
                // an existing report keeps the report on screen.
                state.isLoading && insight == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(30.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                // Not loading and still no insight: the empty state plus a retry that calls load,
                // not the header's refresh.
                insight == null -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState("暂无知识洞察", "多读书、多摘抄，洞察会随笔记生长")
                    Text(
                        "重新加载",
                        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(colors.primary)
                            .clickable { viewModel.load() }.padding(horizontal = 16.dp, vertical = 8.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                }
                else -> Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(MoSpace.lg),
                ) {
                    // overview and stats are separate state fields, each possibly null; a null one
                    // just drops its part of the card, so the card can render empty.
                    val overview = state.overview
                    val stats = state.stats
                    InfoCard {
                        if (overview != null && overview.mindset.isNotBlank()) {
                            Text(overview.mindset, color = colors.textMain, fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium)
                        }
                        if (overview != null && overview.tags.isNotEmpty()) TagChips(overview.tags)
                        if (stats != null) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                // The concept count comes from state.conceptCount, not from stats
                                // like the other four cells.
                                CountCell("书籍", stats.bookCount)
                                CountCell("概念", state.conceptCount)
                                CountCell("感悟", stats.insightCount)
                                CountCell("疑问", stats.questionCount)
                                CountCell("关联", stats.totalLinks)
                            }
                        }
                    }

                    // Only the first legendDomains entries are drawn; DomainColors has six
                    // colours, so a seventh domain would reuse the first colour through the modulo
                    // in DomainDonut.
                    val domains = insight.domainDistribution.take(state.legendDomains)
                    if (domains.isNotEmpty()) {
                        SectionTitle("阅读领域")
                        InfoCard { DomainDonut(domains) }
                    }

                    // Each concept row pairs the name with its degree, shown as the 关联 count.
                    if (insight.topConcepts.isNotEmpty()) {
                        SectionTitle("核心概念")
                        InfoCard {
                            insight.topConcepts.forEach { c ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(c.name, color = colors.textMain, fontSize = 14.sp)
                                    Text("关联 ${c.degree}", color = colors.textLight, fontSize = 12.sp)
                                }
                            }
                        }
                    }

                    val sg = insight.strengthsGaps
                    // The section appears when any of the three lists has entries; gapsSource
                    // alone, with all three lists empty, shows nothing.
                    if (sg.strengths.isNotEmpty() || sg.gaps.isNotEmpty() || sg.suggestions.isNotEmpty()) {
                        SectionTitle("优势与盲区")
                        InfoCard {
                            if (sg.strengths.isNotEmpty()) LabeledLines("优势", sg.strengths)
                            if (sg.gaps.isNotEmpty()) LabeledLines("盲区", sg.gaps)
                            if (sg.gapsSource.isNotBlank()) Text(sg.gapsSource, color = colors.textLight, fontSize = 11.sp)
                            if (sg.suggestions.isNotEmpty()) LabeledLines("建议", sg.suggestions)
                        }
                    }

                    val evo = insight.recentEvolution
                    // The section needs evolution items or a positive newNodes; its header joins
                    // period and the node count, and since the count text is never blank only an
                    // empty period is filtered: period "" with 3 new nodes gives "新增 3 个节点".
                    if (evo.insights.isNotEmpty() || evo.newNodes > 0) {
                        SectionTitle("近期演化")
                        InfoCard {
                            Text(
                                listOf(evo.period, "新增 ${evo.newNodes} 个节点").filter { it.isNotBlank() }.joinToString(" · "),
                                color = colors.textSub,
                                fontSize = 12.sp,
                            )
                            evo.insights.forEach { item ->
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // typeLabel maps the four known types to Chinese and shows any
                                    // other type string as it is.
                                    Text("${item.name} · ${typeLabel(item.type)}", color = colors.textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                    if (item.summary.isNotBlank()) Text(item.summary, color = colors.textSub, fontSize = 12.sp, lineHeight = 18.sp)
                                }
                            }
                        }
                    }

                    if (insight.unresolvedQuestions.isNotEmpty()) {
                        SectionTitle("待解的疑问")
                        InfoCard {
                            insight.unresolvedQuestions.forEach { q ->
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(q.name, color = colors.textMain, fontSize = 14.sp)
                                    if (q.summary.isNotBlank()) Text(q.summary, color = colors.textSub, fontSize = 12.sp, lineHeight = 18.sp)
                                }
                            }
                        }
                    }

                    // One title and card per recommend group; a group with no books still gets its
                    // title and an empty card.
                    state.recommendGroups.forEach { group ->
                        SectionTitle(group.title)
                        InfoCard {
                            // Each book row is one click target passing the id and name to
                            // onOpenBook; clip before clickable keeps the ripple inside the
                            // rounded row.
                            group.books.forEach { book ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(MoRadius.sm))
                                        .clickable { onOpenBook(book.bookId, book.bookName) }
                                        .padding(vertical = 4.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    Text("《${book.bookName}》", color = colors.primaryDark, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                    // Blank parts are dropped before joining: author "" with tag
                                    // "哲学" gives "哲学", and two blanks give an empty string, so no
                                    // meta line is drawn.
                                    val meta = listOf(book.author, book.domainTag).filter { it.isNotBlank() }.joinToString(" · ")
                                    if (meta.isNotBlank()) Text(meta, color = colors.textLight, fontSize = 11.sp)
                                    if (book.recommendReason.isNotBlank()) Text(book.recommendReason, color = colors.textSub, fontSize = 12.sp, lineHeight = 18.sp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Declared after the Column in the same Box, so the toast draws over whichever branch is
        // showing, including the spinner and the empty state.
        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp))
    }
}

/**
 * Domains share the ring by count, clockwise from 12 o'clock; the legend beside it lists the same
 * domains in the same colours.
 */
@Composable
private fun DomainDonut(domains: List<DomainStat>) {
    val colors = MoTheme.colors
    // total is the sum of the shown domains' counts; when it is 0 every sweep is 0, no visible arc
    // is drawn, and the legend omits percentages.
    val total = domains.sumOf { it.count }
    // Keyed on domains, so the segments are rebuilt only when the list changes; total comes from
    // the same list, so it cannot go stale.
    val segments = remember(domains) {
        // Compose arcs measure 0° at 3 o'clock, so starting at -90 begins at the top. Counts [3,
        // 1] give total 4, a 270° segment from -90 and a 90° segment from 180.
        var start = -90f
        domains.mapIndexed { i, d ->
            val sweep = if (total > 0) d.count * 360f / total else 0f
            // also advances start after the segment has taken its own start, so each segment
            // begins where the previous one ended; colours cycle with the index.
            DonutSegment(start, sweep, DomainColors[i % DomainColors.size]).also { start += sweep }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Canvas(modifier = Modifier.size(110.dp)) {
            // The arc is inset by half the stroke on each side, so the 18.dp ring lies fully
            // inside the 110.dp canvas instead of being cut at its edge.
            val stroke = 18.dp.toPx()
            segments.forEach { seg ->
                drawArc(
                    color = seg.color,
                    startAngle = seg.startAngle,
                    sweepAngle = seg.sweepAngle,
                    useCenter = false,
                    topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke),
                    style = Stroke(width = stroke),
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            domains.forEachIndexed { i, d ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(DomainColors[i % DomainColors.size]))
                    // Percentages use integer division and truncate, so they need not add to 100:
                    // three domains of 1 each show 33% apiece, 99% in all.
                    Text(
                        "${d.name} · ${d.count}" + if (total > 0) " · ${d.count * 100 / total}%" else "",
                        color = colors.textSub,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
