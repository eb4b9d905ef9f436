/*
 * Reports: tabs for weekly, monthly and daily reports, a paged list of the selected kind, and a
 * detail pane over the list for the opened report (its sections, notes and suggestions). Back
 * closes the pane first, then leaves the screen.
 */
package com.fenroza.feature.report

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SelectPill
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.ToastOverlay
import com.fenroza.core.model.ReportBlock
import com.fenroza.core.model.ReportSection
import kotlinx.coroutines.delay

/** 阅读报告页（周报 / 月报 / 日报）。 */
@Composable
fun ReportScreen(
    tab: ReportTab,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ReportViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects uiState only while the screen is at least STARTED.
    // `state` is the one snapshot that every branch below reads.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds the text of the current toast. An empty string means no toast is shown.
    var toast by remember { mutableStateOf("") }
    // One list state serves both the daily and the insight lists. The paging effect below watches
    // it.
    val listState = rememberLazyListState()
    val colors = MoTheme.colors

    // Runs on first composition and again whenever the tab argument changes. onTabChange returns
    // early when the model already has that tab, so running again with the same tab fetches
    // nothing.
    LaunchedEffect(tab) { viewModel.onTabChange(tab) }
    LaunchedEffect(viewModel) {
        // repeatOnLifecycle cancels collection when the screen drops below STARTED and restarts it
        // on return. Each string the callback receives replaces the toast text.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectReportEffects(viewModel) { toast = it } }
    }
    LaunchedEffect(toast) {
        // A new text restarts this effect and so the two-second timer. Clearing to "" hides the
        // overlay and starts the effect once more, and that run does nothing because the text is
        // blank.
        if (toast.isNotBlank()) { delay(2000); toast = "" }
    }
    // Asks for the next page once the last visible row is within two of the end.
    LaunchedEffect(listState) {
        // snapshotFlow reads layoutInfo again on every layout change and emits only when the (last
        // index, total) pair differs. With 20 rows, a last visible index of 18 meets 18 >= 20 - 2
        // and calls loadMore. An empty list never does, because total is 0. loadMore itself drops
        // calls made while loading or after the last page.
        snapshotFlow {
            val info = listState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) to info.totalItemsCount
        }.collect { (last, total) ->
            if (total > 0 && last >= total - 2) viewModel.loadMore()
        }
    }
    // Enabled only while the pane is open, so back closes the pane first. While the pane is closed
    // this handler consumes nothing.
    BackHandler(enabled = state.isDetailOpen) { viewModel.closeDetail() }

    // The detail pane and the toast are drawn after the Column inside this Box, so they lie on top
    // of the list.
    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(title = "阅读报告", onBack = onBack)
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(MoSpace.sm),
            ) {
                // One pill per ReportTab entry, in declaration order. A tap goes straight to the
                // view model, not through the tab parameter.
                ReportTab.entries.forEach { t ->
                    SelectPill(t.label, state.tab == t) { viewModel.onTabChange(t) }
                }
            }
            val isDaily = state.tab == ReportTab.DAILY
            // count comes from the list of the current tab. So the large spinner shows only while
            // the first page loads into an empty list. Once rows exist, a load shows the small row
            // at the end instead.
            val count = if (isDaily) state.reports.size else state.insights.size
            when {
                state.isLoading && count == 0 -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                // This is checked after the loading case, so the empty message never replaces the
                // first-load spinner. The text below calls reload for the current tab.
                state.isEmpty -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    EmptyState(title = "还没有${state.tab.label}", description = "多读多记，报告会自动生成")
                    Text(
                        "刷新",
                        color = colors.primary,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(onClick = viewModel::reload).padding(8.dp),
                    )
                }
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(MoSpace.md),
                ) {
                    // reports and insights are separate fields of state, and only the one matching
                    // the tab is drawn.
                    if (isDaily) {
                        val reports = state.reports
                        // Keys come from each report's id. LazyColumn requires keys to be unique,
                        // so the same id twice in the list fails at layout.
                        items(
                            count = reports.size,
                            key = DailyReportKeyFunction({ it.id }, reports),
                            contentType = DailyReportContentTypeFunction(DailyReportNullKey, reports),
                        ) { index -> DailyReportItemContent(reports, viewModel).invoke(this, index) }
                    } else {
                        // Same pattern as the daily branch, keyed by each insight's id.
                        val insights = state.insights
                        items(
                            count = insights.size,
                            key = InsightReportKeyFunction({ it.id }, insights),
                            contentType = InsightReportContentTypeFunction(InsightReportNullKey, insights),
                        ) { index -> InsightReportItemContent(insights, viewModel).invoke(this, index) }
                    }
                    // The trailing spinner is its own item, so during a page load it also counts
                    // in totalItemsCount for the paging effect.
                    if (state.isLoading) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }

        // The pane fills the Box with an opaque background and covers the list. The list keeps its
        // scroll position underneath, because listState is remembered in this composable.
        if (state.isDetailOpen) {
            ReportDetail(state = state, onClose = viewModel::closeDetail)
        }

        // Drawn last, so it lies above the detail pane too. The 100 dp bottom padding lifts it off
        // the bottom edge.
        ToastOverlay(toast, Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp))
    }
}

/**
 * Used by both the list and the detail pane. backLabel is only the icon's content description, so
 * the pane can give the same arrow a different label.
 */
@Composable
private fun TopBar(title: String, onBack: () -> Unit, backLabel: String = "返回") {
    val c = MoTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40 dp box is the touch target, larger than the 20 dp icon inside it.
        Box(modifier = Modifier.size(40.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = backLabel, modifier = Modifier.size(20.dp), tint = c.textMain)
        }
        Text(text = title, color = c.textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** The opened report, drawn over the list. */
@Composable
private fun ReportDetail(state: ReportUiState, onClose: () -> Unit) {
    // The header fields come from the list item when openReport or openInsight runs. The body
    // comes from the record fetched afterwards.
    val c = MoTheme.colors
    Column(modifier = Modifier.fillMaxSize().background(c.bg)) {
        // A blank title falls back to a fixed label.
        TopBar(title = state.detailTitle.ifBlank { "报告详情" }, onBack = onClose, backLabel = "关闭")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(MoSpace.md),
        ) {
            // hero comes from the parsed doc. Only openInsight passes an eyebrow to
            // parseReportDoc, and openReport passes none.
            val hero = state.detailDoc.hero
            if (hero.eyebrow.isNotBlank()) Text(hero.eyebrow, color = c.primary, fontSize = 11.sp)
            // Blank parts are dropped before joining. A date "D" with a blank subtitle gives "D"
            // alone, and both blank give an empty line.
            Text(listOf(state.detailDate, state.detailSubtitle).filter { it.isNotBlank() }.joinToString(" · "), color = c.textLight, fontSize = 12.sp)
            // The summary is set from the list item when the pane opens, so it already shows while
            // the body is still loading.
            if (state.detailSummary.isNotBlank()) {
                Text(
                    state.detailSummary,
                    color = c.textSub,
                    fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(MoRadius.sm)).background(c.sealSoft).padding(12.dp),
                )
            }
            when {
                // Loading is checked before isDetailEmpty, so the empty message cannot show while
                // the fetch is still running.
                state.isDetailLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = c.primary, strokeWidth = 2.dp)
                }
                state.isDetailEmpty -> EmptyState(title = "报告内容为空")
                else -> {
                    // The order is the parsed sections, then the suggestion blocks under their own
                    // heading, then the footer lines.
                    state.detailDoc.sections.forEach { ReportSectionView(it) }
                    // Only openInsight fills detailSuggestion, and openReport resets it to empty.
                    // So a daily report never shows this heading.
                    if (state.detailSuggestion.isNotEmpty()) {
                        SectionTitle("阅读建议")
                        ReportBlocks(state.detailSuggestion)
                    }
                    state.detailDoc.footer.forEach { Text(it, color = c.textLight, fontSize = 11.sp) }
                }
            }
        }
    }
}

@Composable
private fun ReportSectionView(section: ReportSection) {
    // Each part of a section is drawn only when present: blank text is skipped, and empty lists
    // draw nothing.
    val c = MoTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (section.tag.isNotBlank()) Text(section.tag, color = c.primary, fontSize = 11.sp)
        if (section.title.isNotBlank()) {
            // titleLevel 1 or 2 gives 16 sp, and 3 or higher gives 14 sp.
            Text(section.title, color = c.textMain, fontSize = if (section.titleLevel <= 2) 16.sp else 14.sp, fontWeight = FontWeight.Bold)
        }
        section.cells.forEach { cell ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label takes the width that is left, so the value and the note line up at the
                // right edge.
                Text(cell.label, color = c.textSub, fontSize = 12.sp, modifier = Modifier.weight(1f))
                Text(cell.value, color = c.textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The leading space separates the note from the value, since the Row has no
                // spacing.
                if (cell.note.isNotBlank()) Text(" ${cell.note}", color = c.textLight, fontSize = 11.sp)
            }
        }
        if (section.overview.isNotBlank()) Text(section.overview, color = c.textSub, fontSize = 13.sp)
        // Each note is a row with its title and badge, followed by its blocks.
        section.notes.forEach { note ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (note.title.isNotBlank()) Text(note.title, color = c.textMain, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (note.badge.isNotBlank()) {
                        Text(
                            note.badge,
                            color = c.primaryDark,
                            fontSize = 10.sp,
                            modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(c.sealSoft).padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                }
                // Notes use the same block renderer as the suggestions section.
                ReportBlocks(note.blocks)
            }
        }
    }
}

@Composable
private fun ReportBlocks(blocks: List<ReportBlock>) {
    val c = MoTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each block kind gets its own style. Heading levels 1 and 2 draw at 15 sp, and deeper
        // levels at 14 sp.
        blocks.forEach { b ->
            when (b) {
                is ReportBlock.Heading -> Text(b.text, color = c.textMain, fontSize = if (b.level <= 2) 15.sp else 14.sp, fontWeight = FontWeight.Bold)
                is ReportBlock.Paragraph -> Text(b.text, color = c.textMain, fontSize = 14.sp, lineHeight = 22.sp)
                is ReportBlock.Quote -> Text(
                    b.text,
                    color = c.textSub,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().background(c.bgSoft).padding(10.dp),
                )
                is ReportBlock.Bullet -> Text("• ${b.text}", color = c.textMain, fontSize = 14.sp)
                is ReportBlock.TableRow -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every cell has weight(1f), so the cells of one row share its width equally;
                    // three cells get a third each.
                    b.cells.forEach {
                        Text(
                            it,
                            color = c.textMain,
                            fontSize = 12.sp,
                            fontWeight = if (b.isHeader) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                is ReportBlock.Truncated -> Text(b.text, color = c.textLight, fontSize = 12.sp)
                // Divider is matched by equality, not by type.
                ReportBlock.Divider -> HorizontalDivider(color = c.borderLight)
            }
        }
    }
}
