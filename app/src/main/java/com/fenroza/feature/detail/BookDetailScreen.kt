/*
 * Renders a book's detail page from a view model. The public overload collects the state and
 * one-shot effects, and holds a short-lived toast. It passes the state and the view model's action
 * methods to the private overload, which is stateless. Data flows down as BookDetailUiState, and
 * user actions flow back up to view model methods. Opening the reader, a reading record, a new or
 * recent excerpt and a chat about the book go to the caller's callbacks.
 */
package com.fenroza.feature.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fenroza.core.designsystem.EmptyState
import com.fenroza.core.designsystem.FenroZaTheme
import com.fenroza.core.designsystem.MoRadius
import com.fenroza.core.designsystem.MoTheme
import com.fenroza.core.designsystem.SectionTitle
import com.fenroza.core.designsystem.color
import com.fenroza.core.model.BookInfo
import com.fenroza.core.model.EbookInfo
import com.fenroza.core.model.Excerpt
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ReadingProgress
import com.fenroza.core.model.formatPageLabel
import com.fenroza.core.ui.BookMiniCover
import kotlinx.coroutines.delay

/**
 * Each action is wired in one of two ways: view model method references for state changes, or the
 * caller's lambdas for navigation. The default view model comes from Hilt and is scoped to the
 * current ViewModelStoreOwner, so returning to this destination reuses the same instance. Only
 * bookId and shelfId trigger a new load; a new initialBookName or coverPath alone does not.
 */
@Composable
fun BookDetailScreen(
    bookId: Long,
    shelfId: Long,
    initialBookName: String,
    coverPath: String,
    onBack: () -> Unit,
    onOpenRecordEdit: (shelfId: Long, bookName: String) -> Unit,
    onAddExcerpt: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenReader: () -> Unit,
    onExcerptClick: (Excerpt) -> Unit,
    viewModel: BookDetailViewModel = hiltViewModel(),
) {
    // The collector pauses while the lifecycle is below STARTED, and state holds the last value
    // emitted before that, so the page keeps showing it while in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // A null value hides the toast, and any other value is the text on display.
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on the view model instance, so effects are collected once per instance and collection
    // restarts only if the instance changes.
    LaunchedEffect(viewModel) {
        // The collect call suspends for as long as the effect lives, and effects are handled one
        // at a time in emission order. A ShowToast replaces whatever text is already on screen
        // rather than queueing behind it.
        viewModel.effects.collect { effect ->
            when (effect) {
                is BookDetailEffect.ShowToast -> toast = effect.message
                // The onBack used here is the one captured when this effect started; the effect
                // restarts only when the view model changes, so a different onBack passed in a
                // later composition is not the one called.
                BookDetailEffect.RemovedFromShelf -> onBack()
            }
        }
    }
    // The effect restarts whenever toast changes. A second message that arrives 1 s after the
    // first cancels the old delay and shows for a full 2 s. Resetting to null reruns the effect,
    // which then does nothing.
    LaunchedEffect(toast) { if (toast != null) { delay(2_000); toast = null } }
    // Loads again only when the book or the shelf entry changes; the name and cover only prefill
    // the page until the details arrive.
    LaunchedEffect(bookId, shelfId) { viewModel.load(bookId, shelfId, initialBookName, coverPath) }

    // The stateless page and the toast are both drawn inside this theme, so every MoTheme.colors
    // read below resolves within it.
    FenroZaTheme {
        // The reader lambda ignores both the ebook and the progress it receives, because the
        // caller's onOpenReader takes no arguments. The private overload still passes them so it
        // does not depend on where the reader is opened.
        BookDetailScreen(
            state = state,
            onBack = onBack,
            onToggleDescription = viewModel::toggleDescExpanded,
            onReaderAction = { _, _ -> onOpenReader() },
            onStatusSelected = viewModel::changeStatus,
            onRemove = viewModel::removeFromShelf,
            onPageDraftChange = viewModel::onPageDraftChange,
            onSavePage = viewModel::savePage,
            onTagsDraftChange = viewModel::onTagsDraftChange,
            onSaveTags = viewModel::saveTags,
            onOpenRecordEdit = onOpenRecordEdit,
            onAddExcerpt = onAddExcerpt,
            onOpenChat = onOpenChat,
            onExcerptClick = onExcerptClick,
        )

        // Horizontal and vertical padding are applied before statusBarsPadding, so the toast sits
        // 24 dp below the top inset rather than under the status bar.
        AnimatedVisibility(
            visible = toast != null,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .statusBarsPadding(),
        ) {
            // During fade-out, toast is already null, so orEmpty keeps the exiting content showing
            // an empty string.
            UniShelfToast(text = toast.orEmpty())
        }
    }
}

/**
 * Chooses one of three views from the state alone: the skeleton, the error view, or the full page.
 * Every user action leaves through a parameter, so this overload holds no state except scroll
 * positions and the description overflow flag.
 */
@Composable
private fun BookDetailScreen(
    state: BookDetailUiState,
    onBack: () -> Unit,
    onToggleDescription: () -> Unit,
    onReaderAction: (EbookInfo, ReadingProgress?) -> Unit,
    onStatusSelected: (ReadStatus) -> Unit,
    onRemove: () -> Unit,
    onPageDraftChange: (String) -> Unit,
    onSavePage: () -> Unit,
    onTagsDraftChange: (String) -> Unit,
    onSaveTags: () -> Unit,
    onOpenRecordEdit: (shelfId: Long, bookName: String) -> Unit,
    onAddExcerpt: () -> Unit,
    onOpenChat: () -> Unit,
    onExcerptClick: (Excerpt) -> Unit,
) {
    // Loading is checked before the book, so the skeleton wins even if an older book is still in
    // the state.
    if (state.isLoading) {
        // The early return skips everything below, including the top bar, so there is no back
        // arrow on screen while loading.
        BookDetailSkeleton()
        return
    }

    // Copying state.book into a local lets Kotlin smart-cast it to non-null after the check below.
    val book = state.book
    // Once loading is over, a missing book is treated as a failure and shows the error view.
    if (book == null) {
        // Only this view and its background are drawn; the early return also drops the top bar
        // here.
        BookDetailError()
        return
    }

    // Status and navigation bar padding sit on the outer column, so the fixed top bar and the
    // scrolling body both stay clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MoTheme.colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The top bar receives only the shelf flags and two callbacks, so removing a book is the
        // only shelf change started from it.
        DetailTopBar(
            inShelf = state.inShelf,
            isUpdating = state.isUpdating,
            onBack = onBack,
            onRemove = onRemove,
        )
        // Only this inner column scrolls, so the top bar stays fixed above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The whole state is passed in because the overview reads inShelf and progressPercent
            // as well as the book.
            BookOverview(book = book, state = state)
            // The click reads state.ebook again and does nothing when it is null. The button is
            // already inactive in that case, so the check matters only if the two ever disagree.
            // It is also inactive while isUpdating is true.
            ReaderPrimaryAction(
                ebook = state.ebook,
                label = state.readerActionLabel,
                enabled = !state.isUpdating,
                onClick = { state.ebook?.let { onReaderAction(it, state.progress) } },
            )
            // Status chips and page editing both need a logged-in user and no running shelf
            // update. A logged-out user sees the chips but cannot change them.
            StatusSection(
                status = state.status,
                inShelf = state.inShelf,
                totalMinutes = state.totalMinutes,
                durationText = state.durationText,
                pageDraft = state.pageDraft,
                isSaving = state.isSavingPage,
                enabled = state.isLoggedIn && !state.isUpdating,
                onPageDraftChange = onPageDraftChange,
                onSavePage = onSavePage,
                onStatusSelected = onStatusSelected,
            )
            // A reading record belongs to a shelf entry, so its shortcut shows only once shelved.
            BookShortcuts(
                showRecord = state.inShelf,
                onRecord = { state.shelfItem?.let { onOpenRecordEdit(it.id, book.bookName) } },
                onAddExcerpt = onAddExcerpt,
                onOpenChat = onOpenChat,
            )
            // The tags editor edits the shelf entry's own tags, so a book that is not on the shelf
            // has nothing to edit and the card is left out.
            if (state.inShelf) {
                TagsSection(
                    tagsDraft = state.tagsDraft,
                    isSaving = state.isSavingTags,
                    enabled = state.isLoggedIn && !state.isUpdating,
                    onTagsDraftChange = onTagsDraftChange,
                    onSaveTags = onSaveTags,
                )
            }
            // The expanded flag lives in the view model, so the description stays folded or
            // unfolded as long as the view model holds that state.
            BookDescription(
                description = book.desc,
                expanded = state.descExpanded,
                onToggle = onToggleDescription,
            )
            // Excerpts come pre-selected in the state; this screen neither trims nor sorts them.
            RecentExcerpts(
                excerpts = state.recentExcerpts,
                onExcerptClick = onExcerptClick,
            )
            // Trailing space so the last card can scroll fully above the bottom edge.
            Spacer(Modifier.height(34.dp))
        }
    }
}

/**
 * Grey blocks in the shape of the cover, title lines and sections, shown while the first load
 * runs.
 */
@Composable
private fun BookDetailSkeleton() {
    val c = MoTheme.colors
    // Unlike the real page, the skeleton does not apply navigation bar padding; its 60 dp top
    // padding stands in for the space the top bar would take.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .padding(start = 20.dp, end = 20.dp, top = 60.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The 96 dp width matches the width = 96 passed to BookMiniCover in BookOverview, so
            // the cover does not jump when the page replaces the skeleton.
            SkeletonBlock(Modifier.width(96.dp).height(134.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Fractions of the text column's width: 0.8, 0.5 and 0.6 give title, author and
                // publishing lines of uneven length.
                SkeletonBlock(Modifier.fillMaxWidth(0.8f).height(20.dp))
                SkeletonBlock(Modifier.fillMaxWidth(0.5f).height(14.dp))
                SkeletonBlock(Modifier.fillMaxWidth(0.6f).height(12.dp))
            }
        }
        // Three full-width blocks stand for the reading button, the status card and the next
        // section.
        SkeletonBlock(Modifier.fillMaxWidth().height(46.dp))
        SkeletonBlock(Modifier.fillMaxWidth().height(120.dp))
        SkeletonBlock(Modifier.fillMaxWidth().height(80.dp))
    }
}

@Composable
private fun SkeletonBlock(modifier: Modifier) {
    // The size comes entirely from the caller's modifier. Clipping before background makes the
    // fill take the rounded shape.
    Box(modifier.clip(RoundedCornerShape(MoRadius.sm)).background(MoTheme.colors.bgSoft))
}

/** Shown when loading ended without a book; system back leaves the page. */
@Composable
private fun BookDetailError() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MoTheme.colors.bg),
        contentAlignment = Alignment.Center,
    ) {
        // A user-facing message asking the user to check the network and go back to retry; there
        // is no retry button, so leaving the page is the only way out.
        EmptyState(title = "书籍信息加载失败", description = "请检查网络后返回重试")
    }
}

/**
 * Back arrow and title. The remove action appears only for a shelved book and takes no taps while
 * a shelf update runs.
 */
@Composable
private fun DetailTopBar(
    inShelf: Boolean,
    isUpdating: Boolean,
    onBack: () -> Unit,
    onRemove: () -> Unit,
) {
    val c = MoTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 16.dp, top = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40 dp tap area around a 20 dp icon gives a larger hit target. Passing indication =
        // null removes the ripple, as on every clickable in this file.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onBack,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(20.dp), tint = c.textMain)
        }
        Text("书籍详情", color = c.textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        // The weighted spacer takes all free width and pushes the remove action to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        if (inShelf) {
            // While a shelf update runs, the text turns light and the click is disabled. Repeated
            // taps cannot start a second removal.
            Text(
                text = "移出书架",
                color = if (isUpdating) c.textLight else c.danger,
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(MoRadius.pill))
                    .background(c.bgSoft)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !isUpdating,
                        onClick = onRemove,
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

/**
 * Cover, title, author, publishing line, pages and score, the book's own tags, and for a shelved
 * book a ring with the reading progress.
 */
@Composable
private fun BookOverview(book: BookInfo, state: BookDetailUiState) {
    val c = MoTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Drawn at the same 96 width as the skeleton block.
            BookMiniCover(coverPath = book.coverPath, bookName = book.bookName, width = 96)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A blank name, including whitespace only, is replaced by the placeholder title so
                // the heading never collapses to nothing.
                Text(
                    text = book.bookName.ifBlank { "未知书名" },
                    color = c.textMain,
                    fontSize = 19.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A null or blank author draws no line at all instead of an empty row.
                book.author?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = c.textSub, fontSize = 13.sp)
                }
                // Blank parts are dropped before joining. For example, publisher "X" with a blank
                // publishDate gives just "X"; both null or blank gives an empty string, and the
                // line is skipped.
                val publishLine = listOfNotNull(book.publisher, book.publishDate)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                if (publishLine.isNotEmpty()) {
                    Text(publishLine, color = c.textLight, fontSize = 12.sp)
                }
                // A zero or missing page count and a zero or missing score are dropped. For
                // example, pages = 320 with no score gives "320 页"; the separator appears only
                // when both parts are present.
                val meta = listOfNotNull(
                    book.pages?.takeIf { it > 0 }?.let { "$it 页" },
                    book.doubanScore?.takeIf { it > 0 }?.let { "豆瓣 $it" },
                ).joinToString(" · ")
                if (meta.isNotEmpty()) {
                    Text(meta, color = c.textLight, fontSize = 12.sp)
                }
            }
            // Drawn only for a shelved book. The percent comes from the state as is and is not
            // clamped here.
            if (state.inShelf) ProgressRing(state.progressPercent)
        }
        if (book.bookTags.isNotEmpty()) {
            // The tags scroll sideways instead of wrapping, so a long tag list keeps the overview
            // to one chip row.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each tag gets a "#" prefix at display time, so the stored tags do not carry it.
                book.bookTags.forEach { tag ->
                    Text(
                        text = "#$tag",
                        color = c.accentDark,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(c.sealSoft)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws a grey full-circle track with a coloured arc on top, and the number in the middle. The arc
 * starts at the top (-90°) and sweeps clockwise by 360 × percent / 100. For example, 25 gives 90°,
 * a quarter ending at the right side.
 */
@Composable
private fun ProgressRing(percent: Int) {
    val c = MoTheme.colors
    Box(Modifier.size(58.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val stroke = 5.dp.toPx()
            // A stroke is centred on its path, so shifting by half the stroke keeps its outer edge
            // inside the box. In the 58 dp box with a 5 dp stroke, the arc's bounds are 53 dp
            // square, placed at 2.5 dp.
            val inset = Offset(stroke / 2, stroke / 2)
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The track is drawn first so the progress arc paints over it; the arc's rounded cap
            // is drawn only for the progress arc.
            drawArc(c.bgSoft, 0f, 360f, false, topLeft = inset, size = arcSize, style = Stroke(stroke))
            drawArc(
                c.primary, -90f, 360f * percent / 100f, false,
                topLeft = inset, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // The label shows the raw percent, so it always matches the sweep drawn above it.
        Text("$percent%", color = c.textMain, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The main reading button. Without an ebook it stays greyed and says why, since there is nothing
 * to open.
 */
@Composable
private fun ReaderPrimaryAction(
    ebook: EbookInfo?,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val c = MoTheme.colors
    // The button is active only when it is both enabled and has an ebook to open. Either condition
    // alone turns it grey and blocks clicks.
    val active = enabled && ebook != null
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(MoRadius.pill))
                .background(if (active) c.primary else c.bgSoft)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = active,
                    onClick = onClick,
                )
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label comes from the state and is cut to one line with an ellipsis, so a long
            // label cannot change the button's height.
            Text(
                text = label,
                color = if (active) c.white else c.textLight,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The hint depends only on the ebook being missing. A button greyed by a running update
        // shows no hint.
        if (ebook == null) {
            Text("这本书还没有上传电子书", color = c.textLight, fontSize = 11.sp)
        }
    }
}

/**
 * Status chips for want, reading and done. A book not on the shelf has none selected, and picking
 * one adds it. A shelved book also shows the reading time and the current page with its save
 * button.
 */
@Composable
private fun StatusSection(
    status: ReadStatus,
    inShelf: Boolean,
    totalMinutes: Int,
    durationText: String,
    pageDraft: String,
    isSaving: Boolean,
    enabled: Boolean,
    onPageDraftChange: (String) -> Unit,
    onSavePage: () -> Unit,
    onStatusSelected: (ReadStatus) -> Unit,
) {
    val c = MoTheme.colors
    DetailCard {
        SectionTitle("阅读状态")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ReadStatus entry, in declaration order, so adding an entry adds a chip
            // here with no other change.
            ReadStatus.entries.forEach { s ->
                val selected = inShelf && s == status
                // Tapping the already selected chip still calls onStatusSelected; the view model
                // decides what a repeated status means.
                Text(
                    text = s.label,
                    color = if (selected) c.white else c.textSub,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (selected) s.color(c) else c.bgSoft)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = enabled,
                            onClick = { onStatusSelected(s) },
                        )
                        .padding(horizontal = 16.dp, vertical = 7.dp),
                )
            }
        }
        // For a book off the shelf, the hint replaces the duration and page row, because both
        // belong to a shelf entry.
        if (!inShelf) {
            Text("选择一个状态即可加入书架", color = c.textLight, fontSize = 12.sp)
        } else {
            // The duration text always comes from the state; when totalMinutes is 0 it is only
            // drawn in the lighter colour.
            Text(
                text = durationText,
                color = if (totalMinutes > 0) c.textMain else c.textLight,
                fontSize = 13.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("读到第", color = c.textSub, fontSize = 13.sp)
                // The number keyboard type only chooses which keyboard opens. The draft reaches
                // onPageDraftChange exactly as typed, and the Done key saves just like the button.
                DraftField(
                    value = pageDraft,
                    onValueChange = onPageDraftChange,
                    enabled = enabled,
                    placeholder = "0",
                    keyboardType = KeyboardType.Number,
                    onDone = onSavePage,
                    modifier = Modifier.width(90.dp),
                )
                Text("页", color = c.textSub, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // The save button shares the enabled flag with the field, so editing and saving
                // lock together.
                SaveAction(label = "保存页码", busy = isSaving, enabled = enabled, onClick = onSavePage)
            }
        }
    }
}

/** Shortcuts to the reading record, a new excerpt and a chat about this book. */
@Composable
private fun BookShortcuts(
    showRecord: Boolean,
    onRecord: () -> Unit,
    onAddExcerpt: () -> Unit,
    onOpenChat: () -> Unit,
) {
    // Every tile has weight 1, so the tiles split the row evenly: thirds when the record tile
    // shows, halves when it is hidden.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (showRecord) ShortcutTile("记录阅读", Modifier.weight(1f), onRecord)
        ShortcutTile("写摘抄", Modifier.weight(1f), onAddExcerpt)
        ShortcutTile("AI 伴读", Modifier.weight(1f), onOpenChat)
    }
}

@Composable
private fun ShortcutTile(label: String, modifier: Modifier, onClick: () -> Unit) {
    val c = MoTheme.colors
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(MoRadius.card))
            .background(c.bgCard)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = c.primaryDark, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The shelf entry's own tags as free text; the view model splits it on commas, spaces and line
 * breaks when saving.
 */
@Composable
private fun TagsSection(
    tagsDraft: String,
    isSaving: Boolean,
    enabled: Boolean,
    onTagsDraftChange: (String) -> Unit,
    onSaveTags: () -> Unit,
) {
    // Shown only for a shelved book; the parent decides that, not this function.
    DetailCard {
        SectionTitle("我的标签")
        // Single-line field; pressing Done on the keyboard saves the same way as the button below.
        DraftField(
            value = tagsDraft,
            onValueChange = onTagsDraftChange,
            enabled = enabled,
            placeholder = "用逗号或空格分隔，如：哲学, 成长",
            keyboardType = KeyboardType.Text,
            onDone = onSaveTags,
            modifier = Modifier.fillMaxWidth(),
        )
        // The full-width row with End arrangement pushes the save pill to the right edge under the
        // field.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            SaveAction(label = "保存标签", busy = isSaving, enabled = enabled, onClick = onSaveTags)
        }
    }
}

/**
 * The book's description, folded to five lines. The toggle shows only when the text is cut or
 * already expanded.
 */
@Composable
private fun BookDescription(description: String?, expanded: Boolean, onToggle: () -> Unit) {
    val c = MoTheme.colors
    // A null description becomes an empty string after trim, so null and whitespace-only text both
    // take the "no description" branch.
    val text = description?.trim().orEmpty()
    // Keyed on the text, so a new description resets the flag to false until its first layout
    // measures it again.
    var overflows by remember(text) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("内容简介")
        if (text.isEmpty()) {
            Text("暂无简介", color = c.textLight, fontSize = 13.sp)
        } else {
            Text(
                text = text,
                color = c.textSub,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                maxLines = if (expanded) Int.MAX_VALUE else 5,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
            )
            // For example, a three-line description never overflows five lines, so no toggle is
            // drawn. A longer one gets the expand link after its first layout sets overflows,
            // which triggers one recomposition.
            if (expanded || overflows) {
                Text(
                    text = if (expanded) "收起" else "展开",
                    color = c.accent,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onToggle,
                    ),
                )
            }
        }
    }
}

/** Up to three latest excerpts of this book; nothing is drawn when there are none. */
@Composable
private fun RecentExcerpts(excerpts: List<Excerpt>, onExcerptClick: (Excerpt) -> Unit) {
    // Returning before the title means no section header is shown when there are no excerpts.
    if (excerpts.isEmpty()) return
    val c = MoTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("最近摘抄")
        excerpts.forEach { e ->
            key(e.id) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(MoRadius.card))
                        .background(c.bgCard)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onExcerptClick(e) },
                        )
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The summary is capped at three lines so one long excerpt cannot push the
                    // others far down.
                    Text(
                        text = e.summary,
                        color = c.textMain,
                        fontSize = 13.sp,
                        lineHeight = 21.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // createTime is cut to its first ten characters, and null becomes empty. Blank
                    // parts are dropped before joining, so a blank page label and a missing time
                    // give no meta line at all.
                    val meta = listOf(formatPageLabel(e.pageNum), e.createTime?.take(10).orEmpty())
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = c.textLight, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
private fun DetailCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(MoRadius.card))
            .background(MoTheme.colors.bgCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun DraftField(
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    placeholder: String,
    keyboardType: KeyboardType,
    onDone: () -> Unit,
    modifier: Modifier,
) {
    val c = MoTheme.colors
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(MoRadius.sm))
            .background(c.bgSoft)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = c.textMain, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(c.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the value is empty. The inner field is
                    // drawn after it in the same Box, so the cursor sits over the hint.
                    if (value.isEmpty()) Text(placeholder, color = c.textLight, fontSize = 13.sp)
                    inner()
                }
            },
        )
    }
}

/** A small save pill that turns into a spinner while its save runs. */
@Composable
private fun SaveAction(label: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The background follows enabled only, so a pill that is busy but enabled keeps its primary
    // colour behind the spinner.
    val c = MoTheme.colors
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(MoRadius.pill))
            .background(if (enabled) c.primary else c.bgSoft)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled && !busy,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 14 dp spinner stands in for the label while saving, so the pill stays close to its
        // normal size.
        if (busy) {
            CircularProgressIndicator(Modifier.size(14.dp), color = c.white, strokeWidth = 2.dp)
        } else {
            Text(label, color = if (enabled) c.white else c.textLight, fontSize = 12.sp)
        }
    }
}

@Composable
private fun UniShelfToast(text: String) {
    // The full-width box centres the pill at the top of the space AnimatedVisibility gives it.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // White text on a fixed dark, partly transparent fill, set directly instead of taken from
        // the theme.
        Text(
            text = text,
            color = Color.White,
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xE61D1C1A))
                .padding(horizontal = 18.dp, vertical = 10.dp),
        )
    }
}
