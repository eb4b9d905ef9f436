/*
 * The home tab: a greeting header with shortcuts, the demo tip, a "continue reading" card for the
 * first book being read, shelf counts that jump to the Shelf tab, quick actions, and one book row
 * per reading status. State comes from HomeViewModel; toasts are collected while started and clear
 * themselves after two seconds.
 */
package com.fenroza.feature.home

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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenroza.core.designsystem.AvatarBadge
import com.fenroza.core.designsystem.BadgedIconButton
import com.fenroza.core.designsystem.DemoTip
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoSpace
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.ToastOverlay
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ShelfItem
import kotlinx.coroutines.delay

/** 首页 Tab。 */
@Composable
fun HomeScreen(
    onOpenProfile: () -> Unit,
    onOpenChatHistory: () -> Unit,
    onOpenReport: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenExcerptEdit: () -> Unit,
    onOpenRecordEdit: () -> Unit,
    onOpenShelf: (String) -> Unit,
    onOpenBook: (ShelfItem) -> Unit,
    onGoLogin: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: HomeViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting uiState while the screen is below STARTED and
    // resumes with the latest value when it comes back.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds the toast text; the timer below treats a blank value as no toast, so setting it back
    // to blank ends one message.
    val toast = remember { mutableStateOf("") }
    val colors = MoTheme.colors

    // Keyed on Unit, so refreshOnEnter runs once each time HomeScreen enters composition, not on
    // every recomposition; the header's refresh button is the separate manual path.
    LaunchedEffect(Unit) { viewModel.refreshOnEnter() }
    LaunchedEffect(viewModel) {
        // repeatOnLifecycle cancels the collection when the screen drops below STARTED and starts
        // it again on return; keying on viewModel restarts it only if a different view model is
        // supplied.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectHomeEffects(viewModel, toast) }
    }
    // Keyed on the text, so a new message cancels the pending wait and starts a fresh two-second
    // one: "A" at 0 s then "B" at 1.5 s clears at 3.5 s. Writing the same text again is an equal
    // state write and does not restart the timer.
    LaunchedEffect(toast.value) {
        if (toast.value.isNotBlank()) { delay(2000); toast.value = "" }
    }

    // The Box stacks the toast over the scrolling list rather than inside it, so the toast stays
    // in place while the list scrolls.
    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(MoSpace.lg),
        ) {
            item {
                // The profile area takes weight 1f, so it fills whatever width the four fixed icon
                // buttons leave, and the avatar and greeting together form one tap target.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        modifier = Modifier.weight(1f).clickable(onClick = onOpenProfile),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // state.user may be null, so avatarUrl can be null; the initial comes
                        // separately from state.userInitial.
                        AvatarBadge(avatarUrl = state.user?.avatar, initial = state.userInitial, size = 40.dp)
                        Column {
                            Text("你好，${state.nickname}", color = colors.textMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // A streak of zero or below hides this line instead of showing 0 days.
                            if (state.streak > 0) {
                                Text("连续阅读 ${state.streak} 天", color = colors.textLight, fontSize = 11.sp)
                            }
                        }
                    }
                    BadgedIconButton(icon = Icons.Filled.Search, contentDescription = "搜索", onClick = onOpenSearch)
                    BadgedIconButton(icon = Icons.Filled.History, contentDescription = "对话记录", onClick = onOpenChatHistory)
                    BadgedIconButton(
                        icon = Icons.Filled.Assessment,
                        contentDescription = "阅读报告",
                        onClick = onOpenReport,
                        badgeCount = state.reportUnread,
                    )
                    BadgedIconButton(icon = Icons.Filled.Refresh, contentDescription = "刷新", onClick = viewModel::refresh)
                }
            }
            if (state.isDemoMode) {
                item { DemoTip(onGoLogin = onGoLogin) }
            }
            // The hero is simply the first entry of readingList, in whatever order the view model
            // supplies; an empty list gives no card, and the loading branch below also reads this
            // value.
            val hero = state.readingList.firstOrNull()
            if (hero != null) {
                item { HeroCard(hero, state.heroDurationText, state.heroExcerptCount, state.streak) { onOpenBook(hero) } }
            }
            item {
                // stats can be null before the first load, so each count below falls back to 0
                // rather than hiding the row.
                val stats = state.stats
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(MoRadius.card))
                        .background(colors.bgCard)
                        .padding(vertical = 12.dp),
                ) {
                    // Each cell sends the status's apiValue string to onOpenShelf, the same value
                    // the 全部 link in bookSection sends, so both open the Shelf tab on the same
                    // status.
                    StatCell("想读", stats?.want ?: 0, Modifier.weight(1f)) { onOpenShelf(ReadStatus.WANT.apiValue) }
                    StatCell("在读", stats?.reading ?: 0, Modifier.weight(1f)) { onOpenShelf(ReadStatus.READING.apiValue) }
                    StatCell("已读", stats?.done ?: 0, Modifier.weight(1f)) { onOpenShelf(ReadStatus.DONE.apiValue) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(MoSpace.md)) {
                    QuickAction("记一笔", Modifier.weight(1f), onOpenRecordEdit)
                    QuickAction("写摘抄", Modifier.weight(1f), onOpenExcerptEdit)
                }
            }
            when {
                // Branch order matters: the spinner wins only while loading with neither stats nor
                // a hero to show, so a refresh over existing data keeps the content, and a first
                // load shows the spinner even if isOverallEmpty is already true.
                state.isLoading && state.stats == null && hero == null -> item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                    }
                }
                // Reached only when the spinner case does not apply; the three book sections are
                // then replaced by this single empty state.
                state.isOverallEmpty -> item {
                    EmptyState(title = "书架还是空的", description = "去搜索一本书，开始记录阅读吧")
                }
                else -> {
                    // Sections always come in reading, want, done order; bookSection adds nothing
                    // for an empty list, so a missing status leaves no title or gap.
                    bookSection(ReadStatus.READING, state.readingList, onOpenShelf, onOpenBook)
                    bookSection(ReadStatus.WANT, state.wantList, onOpenShelf, onOpenBook)
                    bookSection(ReadStatus.DONE, state.doneList, onOpenShelf, onOpenBook)
                }
            }
        }

        // Declared after the LazyColumn in the same Box, so it draws above the list; the 100.dp
        // bottom padding lifts it off the bottom edge.
        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp))
    }
}

/** One status section: a title with a "全部" link to the Shelf tab and a horizontal book row. */
private fun LazyListScope.bookSection(
    status: ReadStatus,
    list: List<ShelfItem>,
    onOpenShelf: (String) -> Unit,
    onOpenBook: (ShelfItem) -> Unit,
) {
    // Returning before item() means an empty status adds neither its title nor its row.
    if (list.isEmpty()) return
    // The key includes the status apiValue, so the three section items stay distinct and keep
    // their identity across refreshes.
    item(key = "section_${status.apiValue}") {
        Column(verticalArrangement = Arrangement.spacedBy(MoSpace.sm)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle(status.label, modifier = Modifier.weight(1f))
                Text(
                    text = "全部",
                    color = MoTheme.colors.textLight,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { onOpenShelf(status.apiValue) }.padding(4.dp),
                )
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(MoSpace.md)) {
                // count, key, contentType and itemContent are all built from the same list, so
                // they stay in step: count is list.size and the key lambda reads each ShelfItem's
                // id.
                items(
                    count = list.size,
                    key = BookRowKeyAt({ (it as ShelfItem).id }, list),
                    contentType = BookRowContentTypeAt(BookRowDefaultKey, list),
                    itemContent = BookRowItem(list, onOpenBook),
                )
            }
        }
    }
}

/**
 * Fills with the reading colour and makes the whole card one click target; the secondary lines use
 * white with lowered alpha.
 */
@Composable
private fun HeroCard(item: ShelfItem, durationText: String, excerptCount: Int, streak: Int, onClick: () -> Unit) {
    val colors = MoTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.reading)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("继续阅读", color = colors.white.copy(alpha = 0.8f), fontSize = 11.sp)
        Text(
            item.book.bookName.ifBlank { "未知书名" },
            color = colors.white,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The if expression is the whole right operand of +, so the streak part is added only for
        // a positive streak: durationText "2小时", 5 excerpts and streak 3 give "2小时 · 摘抄 5 条 · 连续 3
        // 天", while streak 0 drops the last part.
        Text(
            "$durationText · 摘抄 $excerptCount 条" + if (streak > 0) " · 连续 $streak 天" else "",
            color = colors.white.copy(alpha = 0.85f),
            fontSize = 12.sp,
        )
    }
}

/**
 * The caller's modifier carries weight(1f), so the three cells split the row evenly; clickable
 * covers the number and label together.
 */
@Composable
private fun StatCell(label: String, count: Int, modifier: Modifier, onClick: () -> Unit) {
    val colors = MoTheme.colors
    Column(
        modifier = modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$count", color = colors.textMain, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = colors.textLight, fontSize = 11.sp)
    }
}

/**
 * clip comes before background and clickable, so the fill and the press ripple both follow the
 * pill shape; padding after clickable keeps the padded area tappable.
 */
@Composable
private fun QuickAction(label: String, modifier: Modifier, onClick: () -> Unit) {
    val colors = MoTheme.colors
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(colors.sealSoft)
            .clickable(onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.primaryDark, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
