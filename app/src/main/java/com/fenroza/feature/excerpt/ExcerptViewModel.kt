/*
 * Drives the excerpt library screen: one StateFlow of ExcerptUiState plus buffered channels for
 * toasts and navigation requests, all fed from ExcerptRepository and ShelfRepository. Creation
 * fetches a shelf page for the bookId lookup and the first list page. Search, kind and view-mode
 * changes decide whether the flat list or the book groups are refetched. Both modes share one
 * loadJob, page counter and hasMore flag, so a new first-page load cancels the previous one and
 * paging continues from whichever mode loaded last. List cards get reflections prefetched in
 * parallel, and group items load on first expansion.
 */
package com.fenroza.feature.excerpt

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.ExcerptKind
import com.fenroza.core.data.ExcerptRepository
import com.fenroza.core.data.ShelfRepository
import com.fenroza.core.designsystem.toAbsoluteUrl
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.Excerpt
import com.fenroza.core.ui.ShareCardRenderer
import com.fenroza.core.ui.downloadSoftwareBitmap
import com.fenroza.core.ui.findActivity
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 摘抄库页：列表（LIST）/ 按书分组（BY_BOOK）两种模式。
 *
 * 另维护一份 [ExcerptUiState.bookBriefs]（bookId → Book），供详情弹窗和跳转时取书名 / 作者 / 封面。
 */
@HiltViewModel
class ExcerptViewModel @Inject constructor(
    private val repository: ExcerptRepository,
    private val shelfRepository: ShelfRepository,
) : ViewModel() {

    /**
     * Every change goes through update, so the concurrent coroutines (paging, per-card reflection
     * fetches, deletes) each apply their copy to the latest value instead of overwriting one
     * another.
     */
    private val _uiState = MutableStateFlow(ExcerptUiState())
    val uiState: StateFlow<ExcerptUiState> = _uiState.asStateFlow()

    /**
     * Buffered, so trySend never suspends and keeps messages while no collector is attached; it
     * only fails once the buffer is full. receiveAsFlow hands each message to a single collector,
     * so a toast is consumed once.
     */
    private val _toasts = Channel<String>(Channel.BUFFERED)
    val toasts: Flow<String> = _toasts.receiveAsFlow()

    /**
     * Same one-time delivery as toasts, so an edit or chat request is handled by one collector and
     * not replayed.
     */
    private val _navs = Channel<ExcerptNavRequest>(Channel.BUFFERED)
    val navs: Flow<ExcerptNavRequest> = _navs.receiveAsFlow()

    /**
     * Holds the running first-page load of either mode. reload and reloadGroups cancel it before
     * launching, so an older request stops before it can write cards or groups. Paging, group
     * items, detail and share launches are not tracked here.
     */
    private var loadJob: Job? = null
    /**
     * Holds the running next-page load of either mode; reload and reloadGroups cancel it too, so a
     * page of an older query is never appended to the new list.
     */
    private var moreJob: Job? = null
    /** Holds the running detail request; a newer openDetail or closeDetail cancels it. */
    private var detailJob: Job? = null
    /**
     * Lets refreshOnEnter skip its first call, because init has just started the same load.
     */
    private var enteredOnce = false

    init {
        // 预拉书架简表，让书名查找表一开始就有
        loadBookNames()
        // Launched right after loadBookNames and runs concurrently with it, so list cards can
        // arrive before the book lookup is filled.
        reload()
    }

    // ---------- 搜索 / 过滤 ----------

    fun onKeywordDraftChange(value: String) {
        // Only the draft changes; nothing is fetched until submitSearch copies it into
        // activeKeyword.
        _uiState.update { it.copy(keywordDraft = value) }
    }

    /**
     * 输入框 Search 键触发：用 draft 替换 activeKeyword 后重新拉一次。
     * - byBook 模式：重拉分组
     * - list 模式：reload 全表搜索
     *
     * 同一值重复提交不发请求
     */
    fun submitSearch() {
        val trimmed = _uiState.value.keywordDraft.trim()
        // Example: with activeKeyword "tea", a draft of " tea " trims to "tea" and returns here
        // without a request. An all-blank draft trims to an empty string and is submitted like any
        // other value.
        if (trimmed == _uiState.value.activeKeyword) return
        _uiState.update { it.copy(activeKeyword = trimmed) }
        // Only the current mode is refetched here; the other mode's data is left as it is.
        if (_uiState.value.viewMode == ExcerptViewMode.BY_BOOK) {
            reloadGroups()
            return
        }
        reload()
    }

    fun onKindChange(kind: ExcerptKind) {
        // Re-selecting the current kind returns early, so it costs no request.
        if (_uiState.value.kind == kind) return
        _uiState.update { it.copy(kind = kind) }
        // 分组本身不依赖 kind，只有 list 模式需要 reload；byBook 模式保留已加载的分组
        if (_uiState.value.viewMode == ExcerptViewMode.LIST) reload()
    }

    fun onViewModeChange(mode: ExcerptViewMode) {
        // Re-selecting the current mode returns early with no state change.
        if (_uiState.value.viewMode == mode) return
        _uiState.update { it.copy(viewMode = mode) }
        // byBook 切入时重拉分组
        if (mode == ExcerptViewMode.BY_BOOK) {
            reloadGroups()
            return
        }
        // list 模式同样重拉：共用的 page / hasMore 属于上次加载的模式，已有数据也可能早于 kind 或关键词的变化
        reload()
    }

    // ---------- 全部 LIST 数据加载 ----------

    /** 重置分页 + reload LIST */
    fun reload() = reload(silent = false)

    /** 首次进页跳过（init 已拉过），之后每次进页静默刷新当前模式 */
    fun refreshOnEnter() {
        // The first call after creation only sets the flag, since the data from init is still
        // current.
        if (!enteredOnce) {
            enteredOnce = true
            return
        }
        val state = _uiState.value
        // A load already in flight is left alone rather than cancelled and restarted.
        if (state.isLoading || state.isLoadingMore) return
        if (state.viewMode == ExcerptViewMode.BY_BOOK) {
            reloadGroups(silent = true)
        } else {
            reload(silent = true)
        }
    }

    /**
     * 静默 reload：失败时不 toast（不打断用户当前正在浏览的内容）；成功时 cards 原地替换（保留旧 cards
     * 直到新数据回来）
     */
    private fun reload(silent: Boolean) {
        // Cancelling first means only the newest first-page request can write cards, page and
        // hasMore.
        loadJob?.cancel()
        moreJob?.cancel()
        loadJob = viewModelScope.launch {
            // Kept so that a failure can put paging back as it was before this load.
            val before = _uiState.value
            // Example: a silent refresh while 20 cards are shown keeps isLoading false, so the
            // list stays visible. A silent refresh with no cards, or any non-silent call, shows
            // the loading state.
            _uiState.update {
                it.copy(
                    isLoading = !silent || it.cards.isEmpty(),
                    isLoadingMore = false,
                    // A silent refresh keeps the page count, so the pages already loaded are merged
                    // with the fresh first page below.
                    page = if (silent) it.page else 1,
                    hasMore = true,
                )
            }
            // Read after the update, so kind and activeKeyword are the values current when the
            // coroutine runs.
            val state = _uiState.value
            // hasMore example: response page 1 of totalPages 3 gives true. Page 3 of 3, or page 1
            // with totalPages 0, gives false, which stops loadMore. On success the cards are
            // rebuilt from the response and replace the old list.
            repository.list(kind = state.kind, keyword = state.activeKeyword, page = 1).fold(
                onSuccess = { data ->
                    _uiState.update { current ->
                        val mergedCards = data.list.map { excerpt ->
                            val existing = current.cards.firstOrNull { it.item.id == excerpt.id }
                            // Reusing the existing card keeps its loaded reflection while
                            // swapping in the fresh item.
                            existing?.copy(item = excerpt) ?: ExcerptCardState(excerpt)
                        }
                        // 静默刷新且已翻过页时：保留已加载的后续页，与新的第 1 页合并，
                        // 不打断阅读位置；否则只保留第 1 页。
                        val mergedList = if (silent && current.page > 1) {
                            val p1Ids = mergedCards.map { it.item.id }.toSet()
                            // Example: with 3 pages loaded, the fresh page 1 comes first, then
                            // old cards whose ids are not on it, in their old order.
                            mergedCards + current.cards.filter { it.item.id !in p1Ids }
                        } else {
                            mergedCards
                        }
                        current.copy(
                            isLoading = false,
                            cards = mergedList,
                            page = if (silent && current.page > 1) current.page else 1,
                            hasMore = data.page < data.totalPages,
                        )
                    }
                    preloadReflections()
                },
                onFailure = { err ->
                    // 失败时保留旧的 cards，分页也回到加载前
                    _uiState.update { it.copy(isLoading = false, page = before.page, hasMore = before.hasMore) }
                    if (!silent) {
                        // trySend does not suspend; if the buffer is full the message is dropped
                        // rather than blocking.
                        _toasts.trySend(err.toMessage("加载摘抄列表失败"))
                    }
                },
            )
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // Stops a page request while any load is running, and stops paging after a response
        // reported no further pages.
        if (state.isLoading || state.isLoadingMore || !state.hasMore) return
        if (state.viewMode == ExcerptViewMode.BY_BOOK) {
            // In BY_BOOK mode the same shared page and hasMore drive the group headers instead.
            loadMoreGroups()
            return
        }
        moreJob = viewModelScope.launch {
            // nextPage comes from the snapshot taken before launch. Example: page 2 requests page
            // 3; on success the page is appended and page becomes 3. On failure page stays 2, so
            // the next call retries page 3.
            val nextPage = state.page + 1
            _uiState.update { it.copy(isLoadingMore = true) }
            // kind and keyword also come from that snapshot.
            repository.list(
                kind = state.kind,
                keyword = state.activeKeyword,
                page = nextPage,
            ).fold(
                onSuccess = { data ->
                    _uiState.update { current ->
                        current.copy(
                            isLoadingMore = false,
                            cards = current.cards + data.list.map { ExcerptCardState(item = it) },
                            page = nextPage,
                            hasMore = data.page < data.totalPages,
                        )
                    }
                    // 加载更多刷出的新卡片也需要预拉感想
                    preloadReflections()
                },
                onFailure = { err ->
                    _uiState.update { it.copy(isLoadingMore = false) }
                    _toasts.trySend(err.toMessage("加载失败"))
                },
            )
        }
    }

    /**
     * 列表刷出新数据后预拉摘抄的感想（并发）；拉回来后写回 cards。
     * - 已加载过的（[ExcerptCardState.reflectionLoaded]=true）跳过，避免重拉
     */
    private fun preloadReflections() {
        // Targets are every card without a loaded reflection, including those whose earlier fetch
        // failed, so each new page also retries them.
        val targets = _uiState.value.cards.filter { !it.reflectionLoaded }
        if (targets.isEmpty()) return
        viewModelScope.launch { preloadReflectionsFor(targets) }
    }

    /**
     * Fetches each pending card's reflection using workers that drain one shared queue, writing
     * each result into the matching card as it arrives; returns only after every worker has
     * joined.
     * Failures come back as a Result and are handled per card, so one failure doesn't affect the
     * others.
     */
    private suspend fun preloadReflectionsFor(pending: List<ExcerptCardState>) = coroutineScope {
        val queue = ConcurrentLinkedQueue(pending)
        // 最多 4 个协程共享同一队列，逐条加载详情中的感想
        val workerCount = minOf(4, pending.size)
        val workers = List(workerCount) {
            launch {
                while (true) {
                    val card = queue.poll() ?: break
                    // The write-back matches by id against the current cards, because they may
                    // have been replaced, extended or deleted while the request ran. If the card
                    // is gone, map changes nothing.
                    repository.reflection(card.item.id).fold(
                        onSuccess = { plain ->
                            _uiState.update { state ->
                                state.copy(
                                    cards = state.cards.map {
                                        if (it.item.id == card.item.id) {
                                            it.copy(reflection = plain, reflectionLoaded = true)
                                        } else it
                                    },
                                )
                            }
                        },
                        onFailure = {
                            // 失败静默：保持 loaded=false，下次再试；预拉不打断用户
                        },
                    )
                }
            }
        }
        workers.forEach { it.join() }
    }

    /** 切换卡片展开态 */
    fun toggleCardExpanded(id: Long) {
        // An id not in cards leaves the list unchanged. Group items keep their own
        // ExcerptCardState and are not touched here.
        _uiState.update { state ->
            state.copy(
                cards = state.cards.map {
                    if (it.item.id == id) it.copy(expanded = !it.expanded) else it
                },
            )
        }
    }

    // ---------- 按书分组 ----------

    /** byBook 模式重拉分组头列表 */
    fun reloadGroups() = reloadGroups(silent = false)

    /** 分组首页重拉；silent 语义与 [reload] 相同 */
    private fun reloadGroups(silent: Boolean) {
        // Shares loadJob with reload, so a group reload cancels a pending list load, and the
        // reverse.
        loadJob?.cancel()
        moreJob?.cancel()
        loadJob = viewModelScope.launch {
            val before = _uiState.value
            _uiState.update {
                it.copy(
                    isLoading = !silent || it.groups.isEmpty(),
                    isLoadingMore = false,
                    page = 1,
                    hasMore = true,
                )
            }
            // Groups are filtered only by the keyword, read from the live state at request time;
            // kind is not passed.
            repository.groups(
                keyword = _uiState.value.activeKeyword,
                page = 1,
            ).fold(
                onSuccess = { data ->
                    _uiState.update { current ->
                        val oldGroups = current.groups.associateBy { it.group.bookId }
                        // Each book keeps its expansion and loaded items by bookId. Books absent
                        // from the new page are dropped; new ones start collapsed and empty.
                        val mergedGroups = data.list.map { group ->
                            val old = oldGroups[group.bookId]
                            BookGroupState(
                                group = group,
                                expanded = old?.expanded ?: false,
                                loadingItems = old?.loadingItems ?: false,
                                loadedOnce = old?.loadedOnce ?: false,
                                items = old?.items.orEmpty(),
                            )
                        }
                        // Page resets to 1 even when silent.
                        current.copy(
                            isLoading = false,
                            groups = mergedGroups,
                            page = 1,
                            hasMore = data.page < data.totalPages,
                        )
                    }
                },
                onFailure = { err ->
                    // The old groups stay, so paging goes back to where it was before this load.
                    _uiState.update { it.copy(isLoading = false, page = before.page, hasMore = before.hasMore) }
                    if (!silent) {
                        _toasts.trySend(err.toMessage("加载分组失败"))
                    }
                },
            )
        }
    }

    /** byBook 模式加载下一页分组头（已展开的分组不动，懒加载的分组 items 不动） */
    private fun loadMoreGroups() {
        moreJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingMore = true) }
            // Unlike loadMore, nextPage is read inside the coroutine from the shared page counter,
            // after isLoadingMore is set.
            val nextPage = _uiState.value.page + 1
            // New headers are appended. Already-expanded groups and their loaded items stay
            // untouched, and on failure page is not advanced.
            repository.groups(
                keyword = _uiState.value.activeKeyword,
                page = nextPage,
            ).fold(
                onSuccess = { data ->
                    _uiState.update { current ->
                        current.copy(
                            isLoadingMore = false,
                            groups = current.groups + data.list.map { BookGroupState(group = it) },
                            page = nextPage,
                            hasMore = data.page < data.totalPages,
                        )
                    }
                },
                onFailure = { err ->
                    _uiState.update { it.copy(isLoadingMore = false) }
                    _toasts.trySend(err.toMessage("加载失败"))
                },
            )
        }
    }

    /** 分组展开 / 收起；首次展开该分组 → 懒加载 items（list API 走 bookId filter） */
    fun toggleGroup(bookId: Long) {
        // An unknown bookId returns with no change. target is the copy from before the update, so
        // its flags decide both the new expanded value and whether to load.
        val target = _uiState.value.groups.firstOrNull { it.group.bookId == bookId } ?: return
        val nextExpanded = !target.expanded
        _uiState.update { state ->
            state.copy(
                groups = state.groups.map {
                    if (it.group.bookId == bookId) it.copy(expanded = nextExpanded) else it
                },
            )
        }
        // Items load only on the first expansion, and collapsing then re-expanding reuses them. A
        // failed load leaves loadedOnce false, so the next expansion retries.
        if (nextExpanded && !target.loadedOnce) {
            loadGroupItems(bookId)
        }
    }

    private fun loadGroupItems(bookId: Long) {
        // Not tracked by loadJob, so a group reload doesn't cancel it. The result is written by
        // bookId into whatever groups list is current at that time, and a missing group is simply
        // left out.
        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    groups = state.groups.map {
                        if (it.group.bookId == bookId) it.copy(loadingItems = true) else it
                    },
                )
            }
            // Only the first page of the book's excerpts is fetched; kind and keyword are not
            // passed.
            repository.list(
                bookId = bookId,
                page = 1,
            ).fold(
                onSuccess = { data ->
                    _uiState.update { state ->
                        state.copy(
                            groups = state.groups.map {
                                if (it.group.bookId == bookId) {
                                    it.copy(
                                        loadingItems = false,
                                        loadedOnce = true,
                                        items = data.list.map { item -> ExcerptCardState(item) },
                                    )
                                } else it
                            },
                        )
                    }
                },
                onFailure = { err ->
                    _uiState.update { state ->
                        state.copy(
                            groups = state.groups.map {
                                if (it.group.bookId == bookId) it.copy(loadingItems = false) else it
                            },
                        )
                    }
                    _toasts.trySend(err.toMessage("加载失败"))
                },
            )
        }
    }

    // ---------- 详情弹窗 ----------

    /** 卡片点击：打开详情弹窗 + 拉 detail */
    fun openDetail(item: Excerpt) {
        // bookBriefs may still be empty while the shelf fetch runs, after it fails, or may lack
        // this book. Then name and author fall back to empty strings and the cover to null.
        val book = _uiState.value.bookBriefs[item.bookId]
        // 书名 / 作者 / 封面先从 bookBriefs 取
        _uiState.update {
            // detail is cleared first, so the dialog shows the loading state instead of the
            // previously opened excerpt.
            it.copy(
                detail = null,
                detailBookName = book?.bookName ?: "",
                detailBookAuthor = book?.author ?: "",
                detailBookCover = book?.coverPath,
                isDetailLoading = true,
                isDetailOpen = true,
            )
        }
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            // On failure the dialog is hidden as well as toasted, since there is no detail to
            // show. Closing the dialog cancels this request.
            repository.detail(item.id).fold(
                onSuccess = { detail ->
                    _uiState.update { it.copy(detail = detail, isDetailLoading = false) }
                },
                onFailure = { err ->
                    _uiState.update { it.copy(isDetailLoading = false, isDetailOpen = false) }
                    _toasts.trySend(err.toMessage("详情加载失败"))
                },
            )
        }
    }

    /**
     * The book name, author and cover are left in state; the next openDetail overwrites them.
     */
    fun closeDetail() {
        detailJob?.cancel()
        _uiState.update { it.copy(detail = null, isDetailOpen = false) }
    }

    fun requestEdit(item: Excerpt) {
        val book = _uiState.value.bookBriefs[item.bookId]
        val bookName = book?.bookName ?: ""
        // 关掉 detail 弹窗，让编辑页显示
        _uiState.update { it.copy(isDetailOpen = false) }
        // bookName is empty when the lookup lacks the book.
        _navs.trySend(ExcerptNavRequest(ExcerptNavRequest.NavKind.EDIT, item.id, item.bookId, bookName))
    }

    fun requestChat(item: Excerpt) {
        val book = _uiState.value.bookBriefs[item.bookId]
        val bookName = book?.bookName ?: ""
        _uiState.update { it.copy(isDetailOpen = false) }
        // Same as requestEdit, but with the CHAT kind.
        _navs.trySend(ExcerptNavRequest(ExcerptNavRequest.NavKind.CHAT, item.id, item.bookId, bookName))
    }

    fun delete(id: Long) {
        // A delete in progress blocks any other delete, whatever its id, until it finishes.
        if (_uiState.value.isDeleting) return
        viewModelScope.launch {
            _uiState.update { it.copy(isDeleting = true) }
            // On success the id is removed from the flat list and from every group's loaded items.
            // The detail dialog is closed whatever it was showing.
            repository.delete(id).fold(
                onSuccess = {
                    _uiState.update { state ->
                        state.copy(
                            cards = state.cards.filter { it.item.id != id },
                            groups = state.groups.map { group ->
                                group.copy(items = group.items.filter { it.item.id != id })
                            },
                            detail = null,
                            isDetailOpen = false,
                            isDeleting = false,
                        )
                    }
                    _toasts.trySend("已删除")
                },
                onFailure = { err ->
                    _uiState.update { it.copy(isDeleting = false) }
                    _toasts.trySend(err.toMessage("删除失败"))
                },
            )
        }
    }

    // ---------- 分享 ----------

    /**
     * 用 [ShareCardRenderer.render] 离屏生成分享图 → 同时落盘到相册 + 缓存拷贝喂给系统分享面板
     */
    fun shareExcerpt(context: Context) {
        val state = _uiState.value
        // Sharing needs a loaded detail, so nothing happens while the dialog is still loading.
        val detail = state.detail ?: return
        // A second tap while a share is running is ignored.
        if (state.isSharing) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSharing = true) }
            try {
                // Uses the activity found from the given context when there is one, otherwise the
                // context itself.
                val shareContext = context.findActivity() ?: context
                // 有封面时先下载成软件位图再画进分享卡
                val cover: Bitmap? = state.detailBookCover
                    ?.takeIf { it.isNotBlank() }
                    ?.let { downloadSoftwareBitmap(it.toAbsoluteUrl()) }
                // Everything drawn comes from the state snapshot taken on entry. content is used
                // unless blank, then summary. createTime is cut to its first 10 characters, e.g.
                // "2000-01-01 09:30:00" becomes "2000-01-01".
                val bitmap = ShareCardRenderer.render(shareContext, 375, 2.0f) { _ ->
                    ExcerptShareCard(
                        state.detailBookName,
                        state.detailBookAuthor,
                        cover,
                        detail.pageNum,
                        detail.content?.takeIf { text -> text.isNotBlank() }
                            ?: detail.summary,
                        detail.reflection ?: "",
                        detail.createTime?.take(10) ?: "",
                    )
                }
                // The early return still passes through finally, which resets isSharing.
                if (bitmap == null) {
                    _toasts.trySend("分享图生成失败，请重试")
                    return@launch
                }
                // Both files are written before anything is shared, and each result is checked for
                // null separately.
                val (galleryUri, cacheUri) =
                    ShareCardRenderer.saveToGallery(shareContext, bitmap) to
                        ShareCardRenderer.saveToCacheForShare(shareContext, bitmap)
                if (galleryUri != null) _toasts.trySend("分享图已保存到相册")
                // Outcomes: if the gallery save worked, only the saved toast appears, whether or
                // not sharing succeeds. If the gallery save returned null, a failed share or a
                // null cache file gives the failure toast.
                if (cacheUri != null) {
                    val shareOk = runCatching { ShareCardRenderer.shareImage(shareContext, cacheUri) }
                    if (shareOk.isFailure && galleryUri == null) {
                        // 既没存到相册又分享失败才提示
                        _toasts.trySend("分享失败，请重试")
                    }
                } else if (galleryUri == null) {
                    _toasts.trySend("分享失败，请重试")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops instead of being reported
                // as a share error.
                throw e
            } catch (e: Exception) {
                // 渲染 / 保存中的异常兜底为 toast，不让 App 崩溃
                _toasts.trySend("分享图生成失败：${e.message ?: "未知错误"}")
            } finally {
                // Runs after success, the early return, errors and cancellation alike, so
                // isSharing never stays true.
                _uiState.update { it.copy(isSharing = false) }
            }
        }
    }

    // ---------- 私有工具 ----------

    /** init 时拉书架简表，建 bookId→book 查找表 */
    private fun loadBookNames() {
        viewModelScope.launch {
            // Only the first 200 shelf entries go into the lookup; books beyond them get empty
            // names in detail and navigation. associate keeps the last entry when bookIds repeat,
            // and a failure leaves bookBriefs unchanged.
            shelfRepository.list(page = 1, pageSize = 200).fold(
                onSuccess = { data ->
                    val map = data.list.associate { it.bookId to it.book }
                    _uiState.update { it.copy(bookBriefs = map) }
                },
                onFailure = { /* 失败静默，不打 toast */ },
            )
        }
    }
}

/*
 * Turns a failure into user-facing text: fixed wording for unauthorized and network errors,
 * otherwise its own non-blank message or the fallback.
 */
private fun Throwable.toMessage(fallback: String): String = when (this) {
  is ApiError.Unauthorized -> "登录已失效，请重新登录"
  is ApiError.Network -> "网络不可用，请检查连接"
  is ApiError.Business -> message.ifBlank { fallback }
  else -> message?.ifBlank { fallback } ?: fallback
}
