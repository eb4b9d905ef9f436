/*
 * Binds the excerpt view model to the stateless ExcerptContent. UI state flows down from uiState,
 * and user actions go back up as view-model method references. One-off events are collected only
 * while the screen is started, and become either a local toast string or the caller's navigation
 * callbacks. The toast text lives only in this composable and clears itself after a delay.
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil3.compose.AsyncImage
import com.fenroza.core.data.ExcerptKind
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.toAbsoluteUrl
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.formatPageLabel
import com.fenroza.core.model.visibleExcerptTags
import kotlinx.coroutines.delay

@Composable
fun ExcerptScreen(
    needsLogin: Boolean,
    onGoLogin: () -> Unit,
    onOpenExcerptEdit: (excerptId: Long, bookId: Long, bookName: String) -> Unit,
    onChatExcerpt: (excerptId: Long, bookId: Long, bookName: String) -> Unit,
    onAddExcerpt: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ExcerptViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val toastState = remember { mutableStateOf<String?>(null) }
    var toastText by toastState

    // Because the key is Unit, refreshOnEnter runs once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshOnEnter()
    }
    LaunchedEffect(viewModel) {
        // repeatOnLifecycle cancels collection when the screen stops and restarts it on return to
        // STARTED, so no event is acted on while hidden.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Toasts go into toastState, while Edit and Chat requests pass their ids and book name
            // unchanged to the caller.
            excerptEffects(viewModel, toastState, onOpenExcerptEdit, onChatExcerpt)
        }
    }
    // Clears the toast text two seconds after it is shown.
    LaunchedEffect(toastText) {
        // A new message within two seconds changes the key, which cancels the pending delay and
        // starts a fresh one. Resetting to null re-runs the effect but skips the wait.
        if (!toastText.isNullOrBlank()) {
            delay(2_000)
            toastText = null
        }
    }

    ExcerptContent(
        uiState = state,
        toast = toastText.orEmpty(),
        isDemoMode = needsLogin,
        modifier = modifier,
        onKeywordDraftChange = viewModel::onKeywordDraftChange,
        onSubmitSearch = viewModel::submitSearch,
        onKindChange = viewModel::onKindChange,
        onViewModeChange = viewModel::onViewModeChange,
        onLoadMore = viewModel::loadMore,
        onToggleCardExpanded = viewModel::toggleCardExpanded,
        onToggleGroup = viewModel::toggleGroup,
        onOpenDetail = viewModel::openDetail,
        onCloseDetail = viewModel::closeDetail,
        onEdit = viewModel::requestEdit,
        onChat = viewModel::requestChat,
        onDelete = viewModel::delete,
        onNewExcerpt = onAddExcerpt,
        onGoLogin = onGoLogin,
        onShare = viewModel::shareExcerpt,
    )
}

/*
 * Renders the excerpt browsing screen without holding any state of its own. Everything it shows
 * comes from ExcerptUiState, the toast string and the demo flag, and every user action leaves
 * through a callback, so the caller decides every state change. A full-screen Box holds a Column
 * with the search bar, the optional demo tip, the filter and view-mode row, and a body picked from
 * the loading, empty and view-mode flags. The detail sheet and the toast are drawn over that
 * Column. One LazyListState serves both list bodies and also drives paging through onLoadMore.
 */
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
    onKindChange: (ExcerptKind) -> Unit,
    onViewModeChange: (ExcerptViewMode) -> Unit,
    onLoadMore: () -> Unit,
    onToggleCardExpanded: (Long) -> Unit,
    onToggleGroup: (Long) -> Unit,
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
                    text = "演示摘抄，可随意浏览体验",
                    onGoLogin = onGoLogin,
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
                        description = if (uiState.activeKeyword.isBlank()) "读到心动的句子，记下来吧" else "换个关键词试试",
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
                        // opening details go through GroupCard to the screen's callbacks.
                        items(uiState.groups, key = { it.group.bookId }) { groupState ->
                            GroupCard(
                                state = groupState,
                                onToggle = { onToggleGroup(groupState.group.bookId) },
                                onOpenDetail = onOpenDetail,
                            )
                        }
                        // The footer is added as the last item only while another page is loading.
                        if (uiState.isLoadingMore) {
                            item { LoadingRow() }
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
                        // other cards' item state. Each card also receives its book's name and
                        // cover from uiState.bookBriefs next to its own card data.
                        items(uiState.cards, key = { it.item.id }) { card ->
                            ExcerptCard(
                                card = card,
                                bookName = uiState.bookBriefs[card.item.bookId]?.bookName.orEmpty(),
                                coverPath = uiState.bookBriefs[card.item.bookId]?.coverPath.orEmpty(),
                                onOpenDetail = { onOpenDetail(card.item) },
                                onToggleExpanded = { onToggleCardExpanded(card.item.id) },
                                onEdit = { onEdit(card.item) },
                                onChat = { onChat(card.item) },
                                onDelete = { onDelete(card.item.id) },
                            )
                        }
                        if (uiState.isLoadingMore) {
                            item { LoadingRow() }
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

/*
 * Renders small shared pieces of the excerpt screen: a selectable filter chip, a centred loading
 * spinner row and a book-cover thumbnail. All three read their colours from MoTheme.colors, so
 * they follow the current theme. The thumbnail loads a remote cover through Coil when a path is
 * present and otherwise draws a gradient tile with the title's first character.
 */
/**
 * Selectable filter chip; clicks show no ripple indication.
 */
@Composable
private fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = MoTheme.colors
    // Remembered so the same interaction source survives recomposition rather than being recreated
    // on every pass.
    val interaction = remember { MutableInteractionSource() }
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes after clickable so the padded area also takes taps.
    Text(
        label,
        fontSize = 12.sp,
        color = if (selected) c.white else c.textSub,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(16.dp))
            .background(if (selected) c.primary else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

/**
 * Full-width row with 8dp vertical padding and a centred 20dp spinner in the primary colour.
 */
@Composable
fun LoadingRow() {
    val c = MoTheme.colors
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(20.dp), color = c.primary, strokeWidth = 2.dp)
    }
}

@Composable
private fun MiniCover(coverPath: String?, bookName: String, width: Int = 42) {
    val c = MoTheme.colors
    // Height is width divided by 0.75, so the default width of 42 gives 42dp by 56dp; the clip
    // rounds both the image and the placeholder.
    Box(
        Modifier.width(width.dp).aspectRatio(0.75f).clip(RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Null, empty or whitespace-only paths go to the placeholder, so no image request is made
        // for them.
        if (!coverPath.isNullOrBlank()) {
            AsyncImage(
                model = coverPath.toAbsoluteUrl(), contentDescription = bookName,
                modifier = Modifier.fillMaxSize().background(c.bgSoft), contentScale = ContentScale.Crop,
            )
        } else {
            // No cover: gradient placeholder with the first letter of the title
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.linearGradient(listOf(c.reading, c.textMain))),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name yields "" and a leading space yields " "; both are blank, so the
                // fixed fallback character is shown.
                Text(bookName.take(1).ifBlank { "书" }, color = Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/*
 * Renders small pill-shaped labels for excerpt entries: a badge that tells a highlight apart from
 * any other kind, and a row of hashtag chips. Each label clips to a rounded shape before filling
 * its background, so the fill follows the corners, and takes its colors from MoTheme.
 */
@Composable
fun KindBadge(kind: String) {
    val colors = MoTheme.colors
    // The match is exact: an empty string or "Highlight" falls to the second label and the theme
    // colors.
    val highlight = kind == "highlight"
    Text(
        text = if (highlight) "划线" else "想法",
        fontSize = 9.sp,
        color = if (highlight) Color(0xFF2C6CB0) else colors.primary,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (highlight) Color(0x1F33505C) else colors.sealSoft)
            .padding(horizontal = 6.dp, vertical = 1.dp),
    )
}

@Composable
internal fun TagChips(tags: List<String>) {
    val visible = visibleExcerptTags(tags)
    // If filtering leaves nothing, the function returns before emitting a Row, so no empty spacing
    // is laid out.
    if (visible.isEmpty()) return
    // With seven visible tags, only the first four in list order are drawn, each 6.dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // At most four tags are shown.
        visible.take(4).forEach { tag ->
            Text(
                text = "#$tag",
                fontSize = 10.sp,
                color = MoTheme.colors.accentDark,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(MoTheme.colors.sealSoft)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
    }
}

/*
 * Draws one excerpt as a tappable card: a header with a small cover, kind badge, trimmed creation
 * time and book name, then the summary, an optional reflection box, tags and a row of chat, edit
 * and delete actions. All content and the expanded flag come from ExcerptCardState, and every user
 * action is passed back through a callback. The card never changes its own state. Expanding or
 * collapsing the reflection only takes effect when the caller handles onToggleExpanded and
 * recomposes with a new card.
 */
/**
 * bookName and coverPath are passed in beside card rather than read from it. A blank bookName
 * makes the header show a placeholder in place of the name.
 */
@Composable
internal fun ExcerptCard(
    card: ExcerptCardState,
    bookName: String,
    coverPath: String,
    onOpenDetail: () -> Unit,
    onToggleExpanded: () -> Unit,
    onEdit: () -> Unit,
    onChat: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = MoTheme.colors
    val item = card.item

    // clip comes before background so the fill follows the rounded corners. padding comes after
    // clickable so taps on the padded edge still open the detail. The remembered interaction
    // source stays the same across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bgCard)
            // No ripple on the whole card
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onOpenDetail
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MiniCover(coverPath = coverPath, bookName = bookName)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    KindBadge(item.kind)
                    Spacer(Modifier.weight(1f))
                    // Keeps at most the first 10 characters of createTime, so a 19-character
                    // timestamp shows only its first 10. A null time becomes an empty string, so
                    // the row still lays out.
                    Text(
                        text = item.createTime?.take(10).orEmpty(),
                        color = colors.textLight,
                        fontSize = 10.sp
                    )
                }
                // A blank name, including one made only of spaces, shows the "no linked book"
                // label. Long names are cut to one line with an ellipsis.
                Text(
                    if (bookName.isBlank()) "未关联书籍" else bookName,
                    color = colors.textMain,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // The summary is always clamped to 3 lines, whatever the reflection's expanded state.
        Text(
            item.summary,
            color = colors.textMain,
            fontSize = 14.sp,
            lineHeight = 22.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
        // The whole reflection box is skipped when the reflection is blank, so needsCollapse and
        // expanded have no visible effect then.
        if (card.reflection.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.bgSoft)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("“ 我的想法", color = colors.accentDark, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.weight(1f))
                    // The toggle appears only when needsCollapse is true. Its own clickable takes
                    // the tap first, so tapping it calls onToggleExpanded without also opening the
                    // detail.
                    if (card.needsCollapse) {
                        Text(
                            text = if (card.expanded) "收起" else "展开",
                            modifier = Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = onToggleExpanded
                            ),
                            color = colors.accent,
                            fontSize = 11.sp
                        )
                    }
                }
                // Expanded removes the line limit by using Int.MAX_VALUE. Collapsed shows 2 lines
                // with an ellipsis.
                Text(
                    card.reflection,
                    color = colors.textSub,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (card.expanded) Int.MAX_VALUE else 2
                )
            }
        }
        TagChips(item.tags)
        // Alignment.End in spacedBy pushes the three actions to the right edge, with 4dp between
        // them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End)
        ) {
            CardAction("对话", colors.primaryDark, onChat)
            CardAction("编辑", colors.accentDark, onEdit)
            CardAction("删除", colors.danger, onDelete)
        }
    }
}

/*
 * Draws a small rounded text chip that runs a callback when tapped, using the soft background
 * colour from MoTheme.
 */
// Clickable label chip with a soft background and rounded corners, shown without a ripple.
@Composable
private fun CardAction(label: String, tint: Color, onClick: () -> Unit) {
    // Remembered so the same interaction source persists across recompositions instead of being
    // recreated each time.
    val source = remember { MutableInteractionSource() }
    // Modifier order matters: clip comes before background so the fill follows the 14dp corners,
    // and clickable comes before padding so taps on the 10dp by 6dp inset also trigger onClick.
    Text(
        label,
        color = tint,
        fontSize = 11.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MoTheme.colors.bgSoft)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

/*
 * Renders one book's excerpt group as a collapsible card driven entirely by a BookGroupState. The
 * card holds no state of its own: the caller owns the expanded and loading flags, and tap events
 * go back out through onToggle and onOpenDetail. The header always shows, while the body below it
 * appears only when the group is expanded.
 */
// Card for one book's excerpt group: a header with cover, title, author and counts
// that toggles the list of the group's excerpts below it.
@Composable
internal fun GroupCard(
    state: BookGroupState,
    onToggle: () -> Unit,
    onOpenDetail: (Excerpt) -> Unit,
) {
    val colors = MoTheme.colors
    val group = state.group
    // The remembered interaction source with a null indication makes the whole card, header and
    // body alike, respond to taps without a ripple. Any tap that lands outside an inner clickable
    // calls onToggle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(colors.bgCard)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            ),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header row keeps its own 14dp padding, so the expanded body below needs only side
        // and bottom padding. The outer 10dp spacing already provides the gap between the two.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // MiniCover always receives a non-null name, because a null bookName becomes an empty
            // string here.
            MiniCover(group.coverPath, group.bookName.orEmpty())
            // A weight of 1f gives the text column all the row width that the cover leaves free,
            // so long titles ellipsize rather than push the cover out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A null or blank book name falls back to a fixed placeholder label.
                Text(
                    text = group.bookName?.takeIf { it.isNotBlank() } ?: "未关联书籍",
                    color = colors.textMain,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When the author is null or blank, no Text is emitted at all, so the header gets
                // shorter instead of showing an empty line.
                group.author?.takeIf { it.isNotBlank() }?.let { author ->
                    Text(
                        text = author,
                        color = colors.textLight,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MetaChip("想法 ${group.noteCount}")
                    MetaChip("划线 ${group.highlightCount}")
                    // The weighted spacer pushes the expand/collapse label to the far right of the
                    // counts row.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = if (state.expanded) "收起" else "展开",
                        color = colors.textLight,
                        fontSize = 10.sp,
                    )
                }
            }
        }
        if (state.expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Loading is checked first, so the loading row replaces any items that are already
                // present while loadingItems is true. The empty message appears only once loading
                // has finished with no items.
                when {
                    state.loadingItems -> LoadingRow()
                    state.items.isEmpty() -> Text(
                        text = "暂无条目",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        color = colors.textLight,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    else -> {
                        // Each lambda captures its own card, so a tap opens that card's excerpt
                        // and not the most recently built one.
                        state.items.forEach { card ->
                            GroupItem(excerpt = card.item, onClick = { onOpenDetail(card.item) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Detail overlay for the opened excerpt: a scrim that closes on tap and a bottom panel with the
 * book header, the quote, the reflection, tags and the chat, edit, delete and share actions. A
 * spinner fills the panel until the detail arrives. Edit and chat take an Excerpt, so one is built
 * from the loaded detail with the fields those requests read.
 */
@Composable
private fun ExcerptDetailSheet(
    state: ExcerptUiState,
    onClose: () -> Unit,
    onEdit: (Excerpt) -> Unit,
    onChat: (Excerpt) -> Unit,
    onDelete: (Long) -> Unit,
    onShare: () -> Unit,
) {
    val c = MoTheme.colors
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.scrim)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(topStart = MoRadius.lg, topEnd = MoRadius.lg))
                .background(c.bgCard)
                // Swallows taps so they don't reach the closing scrim
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .verticalScroll(rememberScrollState())
                // The bottom 76dp stays clear of the main screen's chat button, as the list does.
                .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 76.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                MiniCover(state.detailBookCover, state.detailBookName)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        text = state.detailBookName.ifBlank { "未关联书籍" },
                        color = c.textMain,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (state.detailBookAuthor.isNotBlank()) {
                        Text(state.detailBookAuthor, color = c.textLight, fontSize = 12.sp, maxLines = 1)
                    }
                }
                CardAction("关闭", c.textSub, onClose)
            }
            val detail = state.detail
            if (state.isDetailLoading || detail == null) {
                Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = c.primary, strokeWidth = 2.dp)
                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    KindBadge(detail.kind)
                    val page = formatPageLabel(detail.pageNum)
                    if (page.isNotEmpty()) Text(page, color = c.textLight, fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    Text(detail.createTime?.take(10).orEmpty(), color = c.textLight, fontSize = 11.sp)
                }
                Text(
                    text = detail.content?.takeIf { it.isNotBlank() } ?: detail.summary,
                    color = c.textMain,
                    fontSize = 15.sp,
                    lineHeight = 25.sp,
                )
                val reflection = detail.reflection.orEmpty()
                if (reflection.isNotBlank()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(c.bgSoft)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text("“ 我的想法", color = c.accentDark, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Text(reflection, color = c.textSub, fontSize = 13.sp, lineHeight = 21.sp)
                    }
                }
                TagChips(detail.tags)
                val excerpt = Excerpt(
                    id = detail.id,
                    bookId = detail.bookId,
                    summary = detail.summary,
                    tags = detail.tags,
                    pageNum = detail.pageNum,
                    createTime = detail.createTime,
                    kind = detail.kind,
                )
                // Delete and share are ignored by the view model while one is running, so the
                // labels only report the progress.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                ) {
                    CardAction("对话", c.primaryDark) { onChat(excerpt) }
                    CardAction("编辑", c.accentDark) { onEdit(excerpt) }
                    CardAction(if (state.isDeleting) "删除中…" else "删除", c.danger) { onDelete(detail.id) }
                    CardAction(if (state.isSharing) "生成中…" else "分享", c.primary, onShare)
                }
            }
        }
    }
}
