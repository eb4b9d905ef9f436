/*
 * The shelf tab: a keyword box, status filter chips, a sort toggle and a paged three-column grid of
 * books. A tap opens the book, a long press opens the action menu (mark a status, remove, cancel).
 * Home can hand over a status to filter by; refreshKey changes on every such handover.
 */
package com.fenroza.feature.shelf

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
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
import com.fenroza.core.designsystem.ToastOverlay
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ShelfItem
import kotlinx.coroutines.delay

/** 书架 Tab。 */
@Composable
fun ShelfScreen(
    onOpenBook: (ShelfItem) -> Unit,
    onOpenSearch: () -> Unit,
    needsLogin: Boolean,
    externalStatus: String,
    refreshKey: Int,
    onGoLogin: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ShelfViewModel = hiltViewModel(),
) {
    // state is delegated from the view model's flow, collected only while the lifecycle is at
    // least STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val toast = remember { mutableStateOf<String?>(null) }
    val gridState = rememberLazyGridState()
    val colors = MoTheme.colors

    // Runs once each time the screen enters composition, not on later recompositions.
    LaunchedEffect(Unit) { viewModel.refreshOnEnter() }
    // Runs on first composition and again whenever refreshKey changes, reading externalStatus at
    // that moment; because the key changes on every handover, handing over the same status twice
    // still reapplies it.
    LaunchedEffect(refreshKey) { viewModel.applyRequestedStatus(externalStatus) }
    // Collects one-off effects only while STARTED, writing toast messages into toast; keyed on
    // viewModel so it starts once per view model.
    LaunchedEffect(viewModel) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { collectShelfEffects(viewModel, toast) }
    }
    // Each new message restarts the 2000 ms timer; the same text set twice in a row does not, as
    // the key is unchanged.
    LaunchedEffect(toast.value) {
        if (!toast.value.isNullOrBlank()) { delay(2000); toast.value = null }
    }
    // Asks for the next page once the last visible cell is within three of the end.
    LaunchedEffect(gridState) {
        // snapshotFlow re-reads layoutInfo on layout changes and emits only when the pair differs.
        // With 30 cells, last index 27 triggers loadMore (27 >= 27) and 26 does not; an empty grid
        // gives (-1, 0) and is skipped. The loading footer counts as one more cell in
        // totalItemsCount.
        snapshotFlow {
            val info = gridState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) to info.totalItemsCount
        }.collect { (last, total) ->
            if (total > 0 && last >= total - 3) viewModel.loadMore()
        }
    }

    // The Box layers the content column, the action menu and the toast, in that order from bottom
    // to top.
    Box(modifier = modifier.fillMaxSize().background(colors.bg)) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("我的书架", color = colors.textMain, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The current sort's label doubles as the toggle: a tap calls toggleSort.
                Text(
                    text = state.sort.label,
                    color = colors.primary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.sealSoft)
                        .clickable(onClick = viewModel::toggleSort)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
                // A 40dp tap area around the add icon that opens search through onOpenSearch.
                Box(
                    modifier = Modifier.size(40.dp).clickable(onClick = onOpenSearch),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Add, contentDescription = "添加书籍", tint = colors.textSub)
                }
            }
            // The box shows keywordDraft; submitSearch is called from the keyboard's Search action
            // or the 搜索 text.
            KeywordBox(
                value = state.keywordDraft,
                onValueChange = viewModel::onKeywordDraftChange,
                onSubmit = viewModel::submitSearch,
            )
            Row(
                modifier = Modifier.padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(MoSpace.sm),
            ) {
                // One chip per ShelfFilter entry; the chip equal to state.filter is filled with
                // the primary colour and white text.
                ShelfFilter.entries.forEach { f ->
                    val selected = state.filter == f
                    Text(
                        text = f.label,
                        color = if (selected) Color.White else colors.textSub,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(15.dp))
                            .background(if (selected) colors.primary else colors.bgSoft)
                            .clickable { viewModel.onFilterChange(f) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
            // DemoTip is shown above the list whenever needsLogin is true.
            if (needsLogin) {
                DemoTip(onGoLogin = onGoLogin, modifier = Modifier.padding(bottom = 8.dp))
            }
            val items = state.items
            // Branch order matters: the spinner and the error view are used only while items is
            // empty; with books present the later branches decide.
            when {
                state.isLoading && items.isEmpty() -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                }
                // 重试 calls reload; the error text becomes the empty-state description.
                state.error != null && items.isEmpty() -> Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    EmptyState(title = "加载失败", description = state.error.orEmpty())
                    Text(
                        "重试",
                        color = colors.primary,
                        fontSize = 14.sp,
                        modifier = Modifier.clickable(onClick = viewModel::reload).padding(8.dp),
                    )
                }
                // The title uses activeKeyword, not the draft in the box, to tell an empty search
                // result from an empty shelf.
                state.isEmpty -> EmptyState(
                    title = if (state.activeKeyword.isNotBlank()) "没有找到匹配的书" else "书架还是空的",
                    description = "点右上角 + 搜索并添加书籍",
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp),
                    horizontalArrangement = Arrangement.spacedBy(MoSpace.md),
                    verticalArrangement = Arrangement.spacedBy(MoSpace.lg),
                ) {
                    // Each book is one cell of the three fixed columns; keys come from each item's
                    // id through ShelfContentKey, span and content type through ShelfContentSpan
                    // and ShelfContentType over the same list.
                    items(
                        count = items.size,
                        key = ShelfContentKey({ it.id }, items),
                        span = ShelfContentSpan({ _, _ -> GridItemSpan(1) }, items),
                        contentType = ShelfContentType(ShelfContentNoKey, items),
                    ) { index ->
                        ShelfContentItem(index, items, viewModel::openMenu, onOpenBook)
                    }
                    // The footer spans maxLineSpan, a full row of three, so the spinner sits
                    // centred under the last books.
                    if (state.isLoadingMore) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = colors.primary, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }

        // The menu is open exactly while menuTarget is non-null; it is drawn after the column so
        // it covers the grid.
        val target = state.menuTarget
        if (target != null) {
            ShelfMenu(
                item = target,
                onMark = viewModel::markStatus,
                onRemove = viewModel::removeFromShelf,
                onDismiss = viewModel::closeMenu,
            )
        }

        // Last in the Box, so toasts show above the open menu.
        ToastOverlay(toast.value, Modifier.align(Alignment.BottomCenter).padding(bottom = 100.dp))
    }
}

/**
 * A pill-shaped search field: the placeholder Text lies under the BasicTextField in the same Box
 * and is drawn only while value is empty.
 */
@Composable
private fun KeywordBox(value: String, onValueChange: (String) -> Unit, onSubmit: () -> Unit) {
    val c = MoTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(c.bgCard)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text("搜索书架中的书名、作者", color = c.textLight, fontSize = 13.sp)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "搜索书架" },
                textStyle = TextStyle(color = c.textMain, fontSize = 13.sp),
                singleLine = true,
                cursorBrush = SolidColor(c.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
            )
        }
        // The 搜索 text calls the same onSubmit as the keyboard's Search action.
        Text(
            "搜索",
            color = c.primary,
            fontSize = 13.sp,
            modifier = Modifier.clickable(onClick = onSubmit).padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

/** Overlay menu for one book: three statuses, remove, cancel. Tapping the scrim cancels. */
@Composable
private fun ShelfMenu(item: ShelfItem, onMark: (String) -> Unit, onRemove: () -> Unit, onDismiss: () -> Unit) {
    val c = MoTheme.colors
    // The full-screen scrim dismisses on tap; its clickable has no indication, so no ripple
    // flashes across the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet's own no-op clickable takes taps inside it, so they don't reach the scrim and
        // close the menu.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = MoRadius.lg, topEnd = MoRadius.lg))
                .background(c.bgCard)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A blank book name falls back to the 未知书名 placeholder as the sheet's title.
            Text(
                item.book.bookName.ifBlank { "未知书名" },
                color = c.textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // One row per ReadStatus entry; the item's current status is tinted primary, and a tap
            // passes that status's apiValue string to onMark.
            ReadStatus.entries.forEach { s ->
                MenuRow("标记为${s.label}", if (item.status == s) c.primary else c.textMain) { onMark(s.apiValue) }
            }
            // Remove and cancel go straight to their callbacks; cancel does the same as tapping
            // the scrim.
            MenuRow("移出书架", c.danger, onRemove)
            MenuRow("取消", c.textLight, onDismiss)
        }
    }
}

/**
 * A full-width row, so the whole line is tappable, with 12dp vertical padding inside the clickable
 * area.
 */
@Composable
private fun MenuRow(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
    )
}
