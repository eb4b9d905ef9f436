/*
 * Holds the shelf screen's state in one StateFlow and sends one-off toasts through a buffered
 * channel that is read as a flow. Filter, sort, search and requested-status changes write the new
 * criteria into the state and then call reload, which snapshots that state and fetches page 1.
 * loadMore appends later pages using the same criteria. Status and remove actions take the item
 * from the open menu, close the menu, call the repository and reload on success. Only one reload
 * runs at a time, tracked by loadJob, and refreshOnEnter ignores its first call because init has
 * already loaded.
 */
package com.fenroza.feature.shelf

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.fenroza.core.data.ShelfRepository
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.ShelfItem
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 我的书架页 ViewModel：筛选 / 排序 / 搜索 / 分页 / 标状态 / 移出。 */
@HiltViewModel
class ShelfViewModel @Inject constructor(
    private val repository: ShelfRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ShelfUiState())
    val uiState: StateFlow<ShelfUiState> = _uiState.asStateFlow()

    /**
     * trySend succeeds while the buffer has room, so toasts sent with no collector wait to be
     * delivered. receiveAsFlow hands each effect to a single collector.
     */
    private val _effects = Channel<ShelfEffect>(Channel.BUFFERED)
    val effects: Flow<ShelfEffect> = _effects.receiveAsFlow()

    /**
     * Holds the current reload. reload cancels it first, so a slower earlier request cannot
     * overwrite results for newer criteria.
     */
    private var loadJob: Job? = null
    /** The running next-page load, cancelled by any reload. */
    private var moreJob: Job? = null
    // 首次进入由 init 加载；之后回到本页时静默刷新。
    private var enteredOnce = false

    init {
        reload()
    }

    fun onKeywordDraftChange(value: String) =
        _uiState.update { it.copy(keywordDraft = value) }

    /** 提交搜索：刷新第一页（关键词变化才重载）。 */
    fun submitSearch() {
        // The draft is trimmed before the comparison, so submitting "  cat " while "cat" is
        // already active does nothing.
        val keyword = _uiState.value.keywordDraft.trim()
        if (keyword == _uiState.value.activeKeyword) return
        _uiState.update { it.copy(activeKeyword = keyword) }
        reload()
    }

    fun onFilterChange(filter: ShelfFilter) {
        if (_uiState.value.filter == filter) return
        _uiState.update { it.copy(filter = filter) }
        reload()
    }

    /** 在「加入日期」「上次阅读」间切换排序。 */
    fun toggleSort() {
        // Only two values alternate: ADD_TIME becomes LAST_READ, and any other value goes back to
        // ADD_TIME.
        val next = if (_uiState.value.sort == ShelfSort.ADD_TIME) ShelfSort.LAST_READ else ShelfSort.ADD_TIME
        _uiState.update { it.copy(sort = next) }
        reload()
    }

    /** 外部跳转带入的状态：应用到筛选并刷新（空白忽略）。 */
    fun applyRequestedStatus(statusKey: String) {
        if (statusKey.isBlank()) return
        val filter = ShelfFilter.fromKey(statusKey)
        // Reloads only when the mapped filter differs from the current one, so repeating the same
        // requested status costs no request.
        if (_uiState.value.filter != filter) {
            _uiState.update { it.copy(filter = filter) }
            reload()
        }
    }

    fun openMenu(item: ShelfItem) = _uiState.update { it.copy(menuTarget = item) }
    fun closeMenu() = _uiState.update { it.copy(menuTarget = null) }

    fun markStatus(status: String) {
        // Acts on the item whose menu is open, and does nothing when no menu is open. The menu is
        // closed before the request, so it is gone even if the update fails.
        val target = _uiState.value.menuTarget ?: return
        _uiState.update { it.copy(menuTarget = null) }
        viewModelScope.launch {
            repository.updateStatus(target.id, status)
                .onSuccess {
                    _effects.trySend(ShelfEffect.ShowToast("已更新状态"))
                    // A full, non-silent reload, so the list shows the new status under the
                    // current filter and sort.
                    reload()
                }
                .onFailure { e ->
                    _effects.trySend(ShelfEffect.ShowToast(e.toMessage("操作失败")))
                }
        }
    }

    fun removeFromShelf() {
        val target = _uiState.value.menuTarget ?: return
        _uiState.update { it.copy(menuTarget = null) }
        viewModelScope.launch {
            repository.remove(target.id)
                .onSuccess {
                    _effects.trySend(ShelfEffect.ShowToast("已移出书架"))
                    reload()
                }
                .onFailure { e ->
                    _effects.trySend(ShelfEffect.ShowToast(e.toMessage("操作失败")))
                }
        }
    }

    /** 重新载入第一页；先取消上一次未完成的加载。 */
    fun reload() = reload(silent = false)

    /**
     * @param silent 静默刷新：不清空列表、不显示加载、失败不报错。
     */
    private fun reload(silent: Boolean) {
        loadJob?.cancel()
        // A next-page load still running belongs to the old criteria, so it is dropped as well.
        moreJob?.cancel()
        // The criteria are captured before launching, so the request uses the state as it was at
        // the call. A later criteria change starts its own reload, which cancels this one.
        val snapshot = _uiState.value
        loadJob = viewModelScope.launch {
            if (!silent) {
                _uiState.update {
                    // Resets paging to page 1 and clears loadedAll and the error. While isLoading
                    // is true, loadMore returns early.
                    it.copy(isLoading = true, isLoadingMore = false, error = null, loadedAll = false, page = 1)
                }
            }
            // The "all" filter sends no status and a blank keyword sends no keyword, so both are
            // left out of the query.
            repository.list(
                readStatus = snapshot.filter.key.takeUnless { it == "all" },
                keyword = snapshot.activeKeyword.takeIf { it.isNotBlank() },
                sortBy = snapshot.sort.apiValue,
                page = 1,
                pageSize = PAGE_SIZE,
            ).onSuccess { page ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        items = page.list,
                        page = 1,
                        loadedAll = page.totalPages <= 1,
                        error = null,
                    )
                }
            }.onFailure { e ->
                if (silent) {
                    _uiState.update { it.copy(isLoading = false) } // 静默刷新失败不打扰、不清空
                } else {
                    _uiState.update { it.copy(isLoading = false, error = e.toMessage("加载失败")) }
                    _effects.trySend(ShelfEffect.ShowToast(e.toMessage("加载失败")))
                }
            }
        }
    }

    /** 切回本页：首次进入只记忆（init 已加载）；后续回到且未在加载时静默刷新一次。 */
    fun refreshOnEnter() {
        if (!enteredOnce) {
            enteredOnce = true
            return
        }
        val state = _uiState.value
        // Skipped during any load, so a silent refresh neither cancels a visible reload nor
        // replaces items while a page is being appended.
        if (!state.isLoading && !state.isLoadingMore) reload(silent = true)
    }

    /** 加载下一页并追加到列表。 */
    fun loadMore() {
        val snapshot = _uiState.value
        // Prevents overlapping page loads. The snapshot's page number decides which page comes
        // next.
        if (snapshot.isLoading || snapshot.isLoadingMore || snapshot.loadedAll) return
        moreJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingMore = true) }
            val next = snapshot.page + 1
            repository.list(
                readStatus = snapshot.filter.key.takeUnless { it == "all" },
                keyword = snapshot.activeKeyword.takeIf { it.isNotBlank() },
                sortBy = snapshot.sort.apiValue,
                page = next,
                pageSize = PAGE_SIZE,
            ).onSuccess { page ->
                _uiState.update {
                    it.copy(
                        isLoadingMore = false,
                        items = it.items + page.list,
                        page = next,
                        loadedAll = next >= page.totalPages,
                    )
                }
            }.onFailure { e ->
                _uiState.update { it.copy(isLoadingMore = false) }
                _effects.trySend(ShelfEffect.ShowToast(e.toMessage("加载失败")))
            }
        }
    }

    private companion object {
        /**
         * The same size is used for the first page and for later pages, so page numbers stay
         * aligned.
         */
        const val PAGE_SIZE = 30
    }
}

/**
 * Auth and network errors get fixed messages. Business errors and other throwables use their own
 * message, and fall back to the given text when it is blank or null.
 */
private fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.ifBlank { fallback } ?: fallback
}
