/*
 * The stats tab: a period switch driving the stat cards, the yearly goal, a reading heatmap and an
 * excerpt heatmap (a tapped day shows its summary below the map), and the latest reading records.
 * Loads come from StatsViewModel; a return to the tab refreshes silently.
 */
package com.fenroza.feature.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.DemoTip
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SelectPill
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.ToastOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** 统计 Tab。 */
@Composable
fun StatsScreen(
    needsLogin: Boolean,
    onGoLogin: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: StatsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // holds the last value seen; every field read below recomposes this screen when it changes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The toast text lives only in this composable: null means nothing is shown,
    // collectStatsEffects writes it, and the timer effect below clears it.
    val toast = remember { mutableStateOf<String?>(null) }
    val colors = MoTheme.colors

    // Keyed on Unit, so this runs once each time StatsScreen enters composition, not on
    // recomposition; leaving the tab and coming back enters composition again and runs it again.
    LaunchedEffect(Unit) { viewModel.refreshOnEnter() }
    // repeatOnLifecycle cancels the effect collection when the lifecycle drops below STARTED and
    // starts it again on the next start, so effects are not handled while the screen is in the
    // background.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectStatsEffects(viewModel, toast) }
    }
    // Keyed on the toast text, so a new message restarts this effect and cancels the pending delay
    // of the previous one; each distinct message therefore stays for a full 2000 ms before being
    // cleared.
    LaunchedEffect(toast.value) {
        if (!toast.value.isNullOrBlank()) { delay(2000); toast.value = null }
    }

    // current is null until stats have loaded, so each card falls back to 0; for example, a null
    // current shows 0 pages and a sub line of "在读 0 本".
    val current = state.current
    // The order of this list sets the grid: chunked(2) below puts duration and pages in the first
    // row and finished books and active days in the second. An empty subText hides the card's sub
    // line.
    val cards = listOf(
        StatCardData("阅读时长", state.durationHoursText, "小时", state.durationSubText),
        StatCardData("阅读页数", "${current?.pages ?: 0}", "页", ""),
        StatCardData("读完", "${current?.done ?: 0}", "本", "在读 ${current?.reading ?: 0} 本"),
        StatCardData("活跃天数", "${current?.activeDays ?: 0}", "天", ""),
    )

    // The Box lets ToastOverlay be drawn over the scrolling Column, because it is placed after the
    // Column and aligned to the bottom edge.
    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        // The 96 dp bottom padding leaves empty space below the last record. The toast is placed
        // 100 dp above the bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(MoSpace.lg),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("阅读统计", color = colors.textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The spinner appears beside the refresh button rather than replacing it, so
                // reload stays tappable while a load runs.
                if (state.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                // The 40 dp box is the touch target around the 20 dp icon.
                Box(modifier = Modifier.size(40.dp).clickable(onClick = viewModel::reload), contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = colors.textSub, modifier = Modifier.size(20.dp))
                }
            }
            // needsLogin only adds the tip; the rest of the screen still renders from state.
            if (needsLogin) {
                DemoTip(onGoLogin = onGoLogin)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(MoSpace.sm)) {
                // One pill is shown per StatsPeriod entry, in declaration order; a pill is
                // selected when it equals state.period.
                StatsPeriod.entries.forEach { p ->
                    SelectPill(p.label, state.period == p) { viewModel.onPeriodChange(p) }
                }
            }
            // Each chunk gets equal widths through weight(1f). With an odd number of cards, the
            // last row would hold a single card that spans the whole width.
            cards.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(MoSpace.md)) {
                    row.forEach { StatCard(it, Modifier.weight(1f)) }
                }
            }
            // A null monthly gives a target of 0, which GoalBar shows as "no yearly goal set".
            GoalBar(percent = state.goalPercent, remaining = state.goalRemaining, target = state.monthly?.yearTarget ?: 0)

            // Both heatmaps share HeatSection and differ only in data, colour scale, detail text
            // and the flag passed to onHeatCellClick: false for reading, true for excerpts.
            HeatSection(
                title = "阅读热力图",
                summary = "近一年阅读 ${state.readingActiveDays} 天",
                weeks = state.readingWeeks,
                months = state.readingMonths,
                scale = colors.heatScale,
                detail = state.readingDayDetail,
                onCellClick = { viewModel.onHeatCellClick(it, false) },
            )
            HeatSection(
                title = "摘抄热力图",
                summary = "想法 ${state.noteTotal} 条 · 划线 ${state.highlightTotal} 条 · 活跃 ${state.excerptActiveDays} 天",
                weeks = state.excerptWeeks,
                months = state.excerptMonths,
                scale = colors.exHeatScale,
                detail = state.excerptDayDetail,
                onCellClick = { viewModel.onHeatCellClick(it, true) },
            )

            SectionTitle("最近阅读")
            if (state.recentRecords.isEmpty()) {
                EmptyState(title = "还没有阅读记录", description = "读完一段，记一笔吧")
            } else {
                // Records are composed with forEach inside the scrolling Column, not a lazy list,
                // so every record in recentRecords is laid out at once.
                state.recentRecords.forEach { r ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(MoRadius.card))
                            .background(colors.bgCard)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // ifBlank { null } turns a blank name into null so the elvis applies;
                            // a missing book or a blank bookName both show "未知书名".
                            Text(
                                r.book?.bookName?.ifBlank { null } ?: "未知书名",
                                color = colors.textMain,
                                fontSize = 14.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A value shaped like YYYY-MM-DDThh:mm:ss becomes "YYYY-MM-DD hh:mm":
                            // T is replaced by a space and take(16) drops the seconds. A null
                            // startTime shows an empty line.
                            Text(r.startTime?.replace('T', ' ')?.take(16).orEmpty(), color = colors.textLight, fontSize = 11.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("${r.duration} 分钟", color = colors.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            // The pages line appears only for a positive count; null is treated as
                            // 0 and hidden.
                            if ((r.readPages ?: 0) > 0) Text("${r.readPages} 页", color = colors.textLight, fontSize = 11.sp)
                        }
                    }
                }
            }
        }

        // The overlay sits 100 dp above the bottom edge, so it lies over the scrolled content
        // rather than below it.
        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp))
    }
}

/**
 * The value and unit share a bottom-aligned row, and the 3 dp bottom padding lifts the smaller
 * unit text relative to the 22 sp value. The sub line is composed only for non-blank subText.
 */
@Composable
private fun StatCard(data: StatCardData, modifier: Modifier) {
    val c = MoTheme.colors
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(data.label, color = c.textLight, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(data.valueText, color = c.textMain, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(data.unitText, color = c.textSub, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp))
        }
        if (data.subText.isNotBlank()) Text(data.subText, color = c.textLight, fontSize = 11.sp)
    }
}

/**
 * percent drives both the label and the bar fraction: 45 becomes "45%" and fills 0.45 of the
 * track. The caption is chosen in order: a target of 0 or less means no goal; otherwise a positive
 * remaining shows the count, for example target 12 and remaining 3 give "目标 12 本，还差 3 本"; anything
 * else reads as completed.
 */
@Composable
private fun GoalBar(percent: Int, remaining: Int, target: Int) {
    val c = MoTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row {
            Text("年度目标", color = c.textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text("$percent%", color = c.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // The outer box is the rounded, clipped track; the inner bar is drawn inside that clip, so
        // its left end is rounded too.
        Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(c.bgSoft)) {
            Box(modifier = Modifier.fillMaxWidth(percent / 100f).height(6.dp).background(c.primary))
        }
        Text(
            if (target <= 0) "还没有设置年度目标" else if (remaining > 0) "目标 $target 本，还差 $remaining 本" else "目标 $target 本，已完成",
            color = c.textLight,
            fontSize = 11.sp,
        )
    }
}

/** A titled heatmap: one column per week (Monday on top), month labels above the columns. */
@Composable
private fun HeatSection(
    title: String,
    summary: String,
    weeks: List<HeatWeek>,
    months: List<HeatMonth>,
    scale: List<Color>,
    detail: String,
    onCellClick: (HeatDay) -> Unit,
) {
    val c = MoTheme.colors
    // The scroll effect waits on snapshotFlow until maxValue turns positive, which happens once
    // the row is laid out wider than the viewport. If all weeks fit, maxValue stays 0 and the
    // effect waits without scrolling. A change in weeks.size restarts it.
    val scroll = rememberScrollState()
    // The newest weeks sit at the right end, so start scrolled there.
    LaunchedEffect(weeks.size) { scroll.scrollTo(snapshotFlow { scroll.maxValue }.first { it > 0 }) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        Text(summary, color = c.textLight, fontSize = 11.sp)
        // With no weeks, only the placeholder text is shown.
        if (weeks.isEmpty()) {
            Text("暂无数据", color = c.textLight, fontSize = 12.sp)
        } else {
            Row(modifier = Modifier.horizontalScroll(scroll), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // The column index is what HeatMonth.columnIndex is matched against to place month
                // labels.
                weeks.forEachIndexed { index, week ->
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Every column reserves an 11 × 14 dp label slot so that cells line up
                        // across columns whether or not a label is present. The unbounded
                        // wrapContentWidth lets a label spill over the columns to its right
                        // without widening its own column. Only the first month with a matching
                        // index is shown.
                        Box(modifier = Modifier.width(11.dp).height(14.dp)) {
                            months.firstOrNull { it.columnIndex == index }?.let {
                                Text(
                                    it.label,
                                    color = c.textLight,
                                    fontSize = 9.sp,
                                    softWrap = false,
                                    modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                                )
                            }
                        }
                        week.days.forEach { day ->
                            Box(
                                modifier = Modifier
                                    .size(11.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(if (day.blank) Color.Transparent else scale[day.level.coerceIn(0, scale.lastIndex)])
                                    .then(
                                        if (day.blank) Modifier
                                        else Modifier.semantics { contentDescription = day.date }.clickable { onCellClick(day) },
                                    ),
                            )
                        }
                    }
                }
            }
        }
        // The detail for the last tapped day appears below the map; a blank detail hides the line.
        if (detail.isNotBlank()) Text(detail, color = c.textSub, fontSize = 12.sp)
    }
}
