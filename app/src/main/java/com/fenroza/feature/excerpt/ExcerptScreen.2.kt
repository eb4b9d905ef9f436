/*
 * Renders the excerpt browsing screen without holding any state of its own. Everything it shows
 * comes from ExcerptUiState, the toast string and the demo flag, and every user action leaves
 * through a callback, so the caller decides every state change. A full-screen Box holds a Column
 * with the search bar, the optional demo tip, the filter and view-mode row, and a body picked from
 * the loading, empty and view-mode flags. The detail sheet and the toast are drawn over that
 * Column. One LazyListState serves both list bodies and also drives paging through onLoadMore.
 */
package com.fenroza.feature.excerpt

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenroza.core.data.ExcerptKind
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.model.Excerpt

/**
 * Lays out the whole excerpt screen from uiState and forwards each gesture to the matching
 * callback. The toast appears only while toast is not blank, so hiding it means the caller passing
 * a blank string. onShare receives the Context captured inside composition rather than taking no
 * arguments.
 */
@Composable
private fun ExcerptContent(
    uiState: ExcerptUiState,
    toast: String,
    isDemoMode: Boolean,
    modifier: Modifier = Modifier,
    onKeywordDraftChange: (String) -> Unit,
    onSubmitSearch: () -> Unit,
    onKindChange: (ExcerptKind?) -> Unit,
    onViewModeChange: (ExcerptViewMode) -> Unit,
    onLoadMore: () -> Unit,
    onToggleCardExpanded: (Long) -> Unit,
    onToggleGroup: (Long?) -> Unit,
    onOpenDetail: (Excerpt) -> Unit,
    onCloseDetail: () -> Unit,
    onEdit: (Excerpt) -> Unit,
    onChat: (Excerpt) -> Unit,
    onDelete: (Long) -> Unit,
    onNewExcerpt: () -> Unit,
    onGoLogin: () -> Unit,
    onShare: (Context) -> Unit,
) {
    val c = MoTheme.colors
    // Only one list state exists, and whichever LazyColumn is on screen receives it, so switching
    // between LIST and BY_BOOK reuses the same scroll position even though the two lists hold
    // different items.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    // 触底加载：距离末尾 3 项以内时加载更多
    val shouldLoadMore by remember {
        // derivedStateOf inside remember makes readers recompose only when the boolean flips, not
        // on every scroll frame that changes layoutInfo.
        androidx.compose.runtime.derivedStateOf {
            val info = listState.layoutInfo
            // Falls back to index 0 when nothing is visible, for example while the loading or
            // empty box replaces the list.
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = listState.layoutInfo.totalItemsCount
            // Worked example: with 20 items, the last visible index 17 gives 17 >= 17 and returns
            // true, while index 16 returns false. An empty list returns false through the total >
            // 0 check. The footer item shown while isLoadingMore counts in totalItemsCount, so it
            // moves the threshold by one while it is shown.
            total > 0 && last >= total - 3
        }
    }
    // The effect is keyed on the boolean, so onLoadMore fires once each time shouldLoadMore turns
    // true, not repeatedly while it stays true. It does not look at isLoadingMore itself.
    androidx.compose.runtime.LaunchedEffect(shouldLoadMore) { if (shouldLoadMore) onLoadMore() }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(c.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部搜索栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The search pill takes weight(1f), so it fills whatever width is left after the
                // fixed 40dp new-excerpt button and the 10dp gap.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(c.bgSoft)
                        .padding(start = 14.dp, end = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Search, null, Modifier.size(17.dp), c.primary)
                    // Typing only updates keywordDraft through onKeywordDraftChange. A search runs
                    // only when the keyboard's Search action calls onSubmitSearch, which is why
                    // the empty state below reads activeKeyword and not the draft.
                    BasicTextField(
                        value = uiState.keywordDraft,
                        onValueChange = onKeywordDraftChange,
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = c.textMain, fontSize = 13.sp),
                        cursorBrush = SolidColor(c.primary),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { onSubmitSearch() }),
                        singleLine = true,
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The hint shows only while the draft is empty. inner() is called
                                // after it so that the editable text and cursor are drawn on top.
                                if (uiState.keywordDraft.isEmpty()) {
                                    Text("搜索摘抄内容…", color = c.textLight, fontSize = 13.sp)
                                }
                                inner()
                            }
                        },
                    )
                }
                // The new-excerpt button passes indication = null, so a tap shows no ripple. The
                // remembered interaction source keeps the clickable stable across recompositions.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(c.primary)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onNewExcerpt,
                        ),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Edit, "写摘抄", Modifier.size(19.dp), c.white) }
            }

            Spacer(Modifier.height(12.dp))

            if (isDemoMode) {
                // The demo hint sits in the column's flow, so it pushes the filter row and list
                // down rather than covering them.
                com.fenroza.core.designsystem.DemoTip(
                    message = "演示摘抄，可随意浏览体验",
                    onLogin = onGoLogin,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(12.dp))
            }

            // 视图切换 + 类型胶囊
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Kind pills are shown only in LIST mode. In BY_BOOK mode they are hidden, but
                // uiState.kind is left as it was. A pill counts as selected when its kind equals
                // uiState.kind, and tapping it always passes a non-null kind.
                if (uiState.viewMode == ExcerptViewMode.LIST) {
                    ExcerptKind.entries.forEach { kind ->
                        FilterPill(kind.label, uiState.kind == kind) { onKindChange(kind) }
                    }
                }
                // The weighted spacer pushes the view-mode switch to the right edge, whether or
                // not the pills are shown.
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(c.bgSoft),
                ) {
                    // One text segment per ExcerptViewMode entry. The active mode gets the primary
                    // background, and clickable is applied before padding, so the padded area also
                    // responds to taps.
                    ExcerptViewMode.entries.forEach { mode ->
                        val active = uiState.viewMode == mode
                        Text(
                            text = mode.label,
                            color = if (active) c.white else c.textSub,
                            fontSize = 11.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (active) c.primary else androidx.compose.ui.graphics.Color.Transparent)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { onViewModeChange(mode) }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))

            // Branch order sets priority. isLoading wins over isEmpty, and both win over the view
            // mode, so the same spinner or empty message appears in either mode. While one of them
            // shows, listState is attached to no list and shouldLoadMore stays false.
            when {
                uiState.isLoading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = c.primary, strokeWidth = 2.dp,
                    )
                }

                uiState.isEmpty -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    com.fenroza.core.designsystem.EmptyState(
                        title = if (uiState.activeKeyword.isBlank()) "还没有摘抄" else "没有匹配的摘抄",
                        subtitle = if (uiState.activeKeyword.isBlank()) "读到心动的句子，记下来吧" else "换个关键词试试",
                    )
                }

                uiState.viewMode == ExcerptViewMode.BY_BOOK -> {
                    // 按书分组列表视图
                    val contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 76.dp)
                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = contentPadding,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Items are keyed by group.bookId, and LazyColumn requires keys to be
                        // unique, so uiState.groups can hold each bookId only once. Toggling and
                        // opening details go through ExcerptGroup to the screen's callbacks.
                        items(uiState.groups, key = { it.group.bookId }) { gbg ->
                            ExcerptGroup(
                                gbg = gbg,
                                onToggleGroup = onToggleGroup,
                                onOpenDetail = onOpenDetail,
                            )
                        }
                        // The footer is added as the last item only while another page is loading.
                        if (uiState.isLoadingMore) {
                            item { LoadMoreFooter() }
                        }
                    }
                }

                else -> {
                    // 列表视图
                    val contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 76.dp)
                    androidx.compose.foundation.lazy.LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = contentPadding,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Cards are keyed by item.id, so expanding or deleting a card keeps the
                        // other cards' item state. Each card also receives the whole uiState next
                        // to its own card data.
                        items(uiState.cards, key = { it.item.id }) { card ->
                            ExcerptCard(
                                card = card,
                                state = uiState,
                                onOpenDetail = onOpenDetail,
                                onToggleCardExpanded = onToggleCardExpanded,
                                onEdit = onEdit,
                                onChat = onChat,
                                onDelete = onDelete,
                            )
                        }
                        if (uiState.isLoadingMore) {
                            item { LoadMoreFooter() }
                        }
                    }
                }
            }
        }

        // 详情 sheet（覆盖层）
        if (uiState.isDetailOpen) {
            // The Context is read here in composition because the onShare lambda runs later from a
            // click, where CompositionLocals can't be read.
            val context = androidx.compose.ui.platform.LocalContext.current
            // The sheet is declared after the Column in the same Box, so it is drawn over the list
            // while isDetailOpen is true.
            ExcerptDetailSheet(
                state = uiState,
                onClose = onCloseDetail,
                onEdit = onEdit,
                onChat = onChat,
                onDelete = onDelete,
                onShare = { onShare(context) },
            )
        }

        // Toast 显示层
        if (toast.isNotBlank()) {
            // The toast is declared last, so it draws above both the list and the detail sheet. It
            // is pinned to BottomCenter, 120dp above the bottom edge.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 120.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(androidx.compose.ui.graphics.Color(0xE61D1C1A))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = toast,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 13.sp,
                    modifier = Modifier,
                )
            }
        }

    }
}
