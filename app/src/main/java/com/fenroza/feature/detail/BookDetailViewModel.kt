/*
 * Turns a Throwable into display text: fixed text for unauthorized or network errors, otherwise
 * its message, or the fallback when blank or null.
 */
package com.fenroza.feature.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.BookDetailRepository
import com.fenroza.core.data.SessionRepository
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.BookInfo
import com.fenroza.core.model.ReadStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.ifBlank { fallback } ?: fallback
}

/*
 * Drives the book detail screen, where one immutable state object is rebuilt through update and
 * one-shot toasts go out on a channel. load fills the book, its shelf entry and side data. The
 * shelf actions and the page and tag saves all act on the shelfItem held in that state, and each
 * sets its own busy flag before the repository call and clears it afterwards. shelfId tracks the
 * current shelf entry: -1 means the book is not on the shelf.
 */
@HiltViewModel
class BookDetailViewModel @Inject constructor(
    private val repository: BookDetailRepository,
    private val session: SessionRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BookDetailUiState())
    val uiState: StateFlow<BookDetailUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED capacity lets trySend queue toasts while nothing is collecting, and a toast is
     * dropped rather than suspending when the buffer is full. receiveAsFlow hands each effect to
     * only one collector.
     */
    private val _effects = Channel<BookDetailEffect>(Channel.BUFFERED)
    val effects: Flow<BookDetailEffect> = _effects.receiveAsFlow()

    private var bookId: Long = 0L
    private var shelfId: Long = -1L

    fun load(bookId: Long, prefillShelfId: Long = -1L, prefillName: String = "", prefillCover: String = "") {
        this.bookId = bookId
        shelfId = prefillShelfId
        // The placeholder built from the prefill values is used only if no book is shown yet, so a
        // reload never replaces fetched details with the bare title and cover.
        if ((prefillName.isNotBlank() || prefillCover.isNotBlank()) && _uiState.value.book == null) {
            _uiState.update {
                it.copy(
                    book = BookInfo(id = bookId, bookName = prefillName, coverPath = prefillCover),
                )
            }
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, isLoggedIn = session.isLoggedIn()) }
            // 书籍详情（核心）
            repository.book(bookId)
                .onSuccess { info -> _uiState.update { it.copy(book = info) } }
                .onFailure { e -> _effects.trySend(BookDetailEffect.ShowToast(e.toMessage("加载失败"))) }
            // 书架关联（已加书架才有）
            val item = if (prefillShelfId >= 0) {
                // A shelf id that is known goes straight to that entry, and any failure is treated
                // as not shelved. Otherwise the entry is looked up by book.
                repository.shelfItem(prefillShelfId).getOrNull()
            } else {
                repository.shelfItemByBook(bookId)
            }
            item?.let {
                shelfId = it.id
                _uiState.update { s ->
                    s.copy(
                        shelfItem = it,
                        pageDraft = if (it.currentPage > 0) it.currentPage.toString() else "",
                        tagsDraft = it.customTags.joinToString(", "),
                    )
                }
                // loadShelfExtras, loadEbook and loadExcerpts each launch their own coroutine, so
                // isLoading is cleared without waiting for them, and their results arrive
                // afterwards.
                loadShelfExtras(it.id)
            }
            // 加载该书的 EBook + 阅读进度
            loadEbook(bookId)
            // 段评摘录
            loadExcerpts(bookId)
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    private fun loadShelfExtras(id: Long) {
        viewModelScope.launch {
            // A failed minutes lookup leaves the previous total in place.
            repository.totalMinutes(id).getOrNull()?.let { mins ->
                _uiState.update { it.copy(totalMinutes = mins) }
            }
        }
    }

    private fun loadEbook(id: Long) {
        viewModelScope.launch {
            val ebook = repository.ebook(id)
            // Progress is fetched only when the book has an ebook, otherwise it stays null.
            val progress = ebook?.let { repository.progress(id) }
            _uiState.update { it.copy(ebook = ebook, progress = progress) }
        }
    }

    private fun loadExcerpts(id: Long) {
        viewModelScope.launch {
            repository.recentExcerpts(id).getOrNull()?.let { items ->
                _uiState.update { it.copy(recentExcerpts = items) }
            }
        }
    }

    // ——— 简介展开 ———
    fun toggleDescExpanded() {
        _uiState.update { it.copy(descExpanded = !it.descExpanded) }
    }

    // ——— 编辑草稿 ———
    fun onPageDraftChange(value: String) {
        // Non-digits are stripped as the user types, so "12a3" becomes "123". This means savePage
        // only has to handle an empty draft or an overflowing one.
        _uiState.update { it.copy(pageDraft = value.filter(Char::isDigit)) }
    }

    fun onTagsDraftChange(value: String) {
        _uiState.update { it.copy(tagsDraft = value) }
    }

    /** 修改/加入书架状态：未入架则加入，已入架则改状态 */
    fun changeStatus(status: ReadStatus) {
        val snapshot = _uiState.value
        if (snapshot.isUpdating) return
        // Choosing the status the entry already has does nothing. Books that are not yet shelved
        // always go on to be added.
        if (snapshot.shelfItem != null && snapshot.status == status) return
        viewModelScope.launch {
            _uiState.update { it.copy(isUpdating = true) }
            // Reads the entry from the state captured before launch, so the add-or-update branch
            // follows what the screen showed when the tap happened.
            val item = snapshot.shelfItem
            if (item == null) {
                // If details have not loaded yet, falls back to the id passed to load.
                val target = snapshot.book?.id ?: bookId
                repository.addToShelf(target, status.apiValue)
                    .onSuccess { added ->
                        shelfId = added.id
                        _uiState.update {
                            it.copy(
                                shelfItem = added,
                                pageDraft = "",
                                tagsDraft = added.customTags.joinToString(", "),
                            )
                        }
                        _effects.trySend(BookDetailEffect.ShowToast("已加入书架 · 「${status.label}」"))
                        loadShelfExtras(added.id)
                    }
                    .onFailure { e -> _effects.trySend(BookDetailEffect.ShowToast(e.toMessage("操作失败"))) }
            } else {
                repository.updateStatus(item.id, status.apiValue)
                    .onSuccess {
                        // Only the status field is patched locally, so the rest of the entry is
                        // not fetched again.
                        _uiState.update { it.copy(shelfItem = it.shelfItem?.copy(readStatus = status.apiValue)) }
                        _effects.trySend(BookDetailEffect.ShowToast("已更新为「${status.label}」"))
                    }
                    .onFailure { e -> _effects.trySend(BookDetailEffect.ShowToast(e.toMessage("操作失败"))) }
            }
            // Runs after either outcome, so a failure never leaves the controls locked.
            _uiState.update { it.copy(isUpdating = false) }
        }
    }

    /** 移出书架 */
    fun removeFromShelf() {
        val id = _uiState.value.shelfItem?.id ?: return
        if (_uiState.value.isUpdating) return
        viewModelScope.launch {
            _uiState.update { it.copy(isUpdating = true) }
            repository.removeFromShelf(id)
                .onSuccess {
                    // Resetting the entry, minutes and drafts puts the screen back into its
                    // not-shelved state.
                    shelfId = -1L
                    _uiState.update {
                        it.copy(
                            shelfItem = null,
                            totalMinutes = 0,
                            pageDraft = "",
                            tagsDraft = "",
                        )
                    }
                    _effects.trySend(BookDetailEffect.ShowToast("已移出书架"))
                }
                .onFailure { e -> _effects.trySend(BookDetailEffect.ShowToast(e.toMessage("操作失败"))) }
            _uiState.update { it.copy(isUpdating = false) }
        }
    }

    fun savePage() {
        val state = _uiState.value
        if (state.shelfItem == null || state.isSavingPage) return
        // An empty draft, or one too long for Int, is saved as page 0.
        val page = state.pageDraft.toIntOrNull() ?: 0
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingPage = true) }
            repository.savePage(state.shelfItem.id, page)
                .onSuccess {
                    // The draft is not updated here: it already holds the saved value.
                    _uiState.update { it.copy(shelfItem = it.shelfItem?.copy(currentPage = page)) }
                    _effects.trySend(BookDetailEffect.ShowToast("页码已保存"))
                }
                .onFailure { e -> _effects.trySend(BookDetailEffect.ShowToast(e.toMessage("保存失败"))) }
            _uiState.update { it.copy(isSavingPage = false) }
        }
    }

    fun saveTags() {
        val state = _uiState.value
        if (state.shelfItem == null || state.isSavingTags) return
        // Splits on ASCII comma, full-width comma, space and newline, then trims, drops empty
        // pieces and removes duplicates. For example, "a, b，a\nc" becomes a, "", b, a, c, which
        // leads to [a, b, c].
        val tags = state.tagsDraft
            .split(',', '，', ' ', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingTags = true) }
            repository.saveTags(state.shelfItem.id, tags)
                .onSuccess {
                    // The cleaned list goes into the entry, but tagsDraft keeps the user's raw
                    // text until the next load.
                    _uiState.update { it.copy(shelfItem = it.shelfItem?.copy(customTags = tags)) }
                    _effects.trySend(BookDetailEffect.ShowToast("标签已保存"))
                }
                .onFailure { e -> _effects.trySend(BookDetailEffect.ShowToast(e.toMessage("保存失败"))) }
            // Cleared on both success and failure, so saving can be tried again.
            _uiState.update { it.copy(isSavingTags = false) }
        }
    }
}
