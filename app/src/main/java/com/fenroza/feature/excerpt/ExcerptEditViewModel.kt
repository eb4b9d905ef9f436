/*
 * Shared tag helpers and error-to-message mapping for the excerpt screen.
 */
package com.fenroza.feature.excerpt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.ExcerptRepository
import com.fenroza.core.data.ShelfRepository
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.sortedByRecentRead
import com.fenroza.core.model.visibleExcerptTags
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

val COMMON_TAGS = listOf("人性", "哲学", "成长", "历史", "社会", "心理", "爱情", "金句", "写作", "感动")

/**
 * Splits on ASCII or full-width commas, enumeration commas, spaces or newlines; "a，a b" gives [a,
 * b].
 */
fun splitTagText(raw: String): List<String> =
    raw.trim().split(',', '，', '、', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

private fun Throwable.toMessage(fallback: String) =
    when (this) { is ApiError.Unauthorized -> "登录已失效，请重新登录"; is ApiError.Network -> "网络不可用，请检查连接"; is ApiError.Business -> message.ifBlank { fallback }; else -> message?.ifBlank { fallback } ?: fallback }

/*
 * Runs an excerpt editing screen. load seeds the book context and then, in one coroutine, fetches
 * the shelf, the excerpt detail when editing, and tag suggestions, merging each into a single
 * immutable state flow. Input handlers rewrite that state synchronously. One-shot events such as
 * toasts and load failure travel over a buffered channel exposed as a flow. save takes a snapshot
 * of the state, validates it, picks update or create by whether excerptId is positive, and raises
 * saved on success.
 */
@HiltViewModel
class ExcerptEditViewModel @Inject constructor(
    private val excerptRepository: ExcerptRepository,
    private val shelfRepository: ShelfRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ExcerptEditUiState())
    val uiState: StateFlow<ExcerptEditUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow hands each effect to one collector exactly once, so a toast is not replayed
     * the way the latest state value would be.
     */
    private val _effects = Channel<ExcerptEditEffect>(Channel.BUFFERED)
    val effects: Flow<ExcerptEditEffect> = _effects.receiveAsFlow()

    /**
     * A positive id means the excerpt or book already exists. A preset book name is shown right
     * away, before the shelf arrives.
     */
    fun load(excerptId: Long, fixedBookId: Long, fixedBookName: String) {
        _uiState.update {
            it.copy(
                excerptId = excerptId,
                fixedBookId = fixedBookId,
                fixedBookName = fixedBookName,
                selectedBookName = if (fixedBookId > 0) fixedBookName else "",
            )
        }
        // The shelf must load first, because the detail branch matches detail.bookId against
        // shelfItems. Tag suggestions load last, after isLoading is already cleared.
        viewModelScope.launch {
            loadShelf()
            if (excerptId > 0) {
                excerptRepository.detail(excerptId).fold(
                    onSuccess = { detail ->
                        _uiState.update { state ->
                            state.copy(
                                isLoading = false,
                                fixedBookId = detail.bookId,
                                content = detail.content.orEmpty().ifBlank { detail.summary },
                                reflection = detail.reflection.orEmpty(),
                                pageNum = detail.pageNum.orEmpty(),
                                tags = visibleExcerptTags(detail.tags),
                                detailLoaded = true,
                            )
                        }
                        // 打开已有摘抄时，按摘抄所属书籍回填选择态
                        _uiState.update { state ->
                            val matched = state.shelfItems.find { it.bookId == detail.bookId }
                            // If the excerpt's book is not on the shelf, the earlier selection is
                            // kept.
                            state.copy(selectedShelfId = matched?.id ?: state.selectedShelfId)
                        }
                    },
                    onFailure = { e ->
                        _uiState.update { it.copy(isLoading = false) }
                        _effects.trySend(ExcerptEditEffect.ShowToast(e.toMessage("摘抄加载失败")))
                        _effects.trySend(ExcerptEditEffect.LoadFailed)
                    },
                )
            } else {
                _uiState.update { it.copy(isLoading = false) }
            }
            loadMyTags()
        }
    }

    private suspend fun loadShelf() {
        // 选书只来自书架:请求按 last_read_time 排序,前端再按最近阅读兜底。
        val page = shelfRepository.list(sortBy = "last_read_time", page = 1, pageSize = 100).getOrNull() ?: return
        val sorted = page.list.sortedByRecentRead()
        _uiState.update { state ->
            // fixedBook 路径书架只读，沿用调用方传入的书名即可
            val keepExisting = state.fixedBookId > 0
            // With a fixed book, it looks for that book's shelf entry. When editing without a
            // fixed book, preferred is null and both the selection and the name stay as they were.
            val preferred = if (state.fixedBookId > 0) {
                sorted.find { it.bookId == state.fixedBookId }
            } else if (state.excerptId <= 0) {
                // 新建且未指定来源书时，优先当前选中，其次在读，最后退到首条
                sorted.find { it.id == state.selectedShelfId }
                    ?: sorted.find { it.status == ReadStatus.READING }
                    ?: sorted.firstOrNull()
            } else null
            state.copy(
                shelfItems = sorted,
                selectedShelfId = preferred?.id ?: state.selectedShelfId,
                selectedBookName = if (keepExisting) state.selectedBookName else (preferred?.book?.bookName ?: state.selectedBookName),
            )
        }
    }

    /** 已有标签候选:取摘抄列表的标签,按频次降序、同频按名称排序。 */
    private suspend fun loadMyTags() {
        val page = excerptRepository.list(page = 1, pageSize = 100).getOrNull() ?: return
        // Example: tags [a, b] and [b] count to b=2 and a=1. That gives [b, a], with ties broken
        // alphabetically.
        val counts = LinkedHashMap<String, Int>()
        for (excerpt in page.list) {
            for (tag in visibleExcerptTags(excerpt.tags)) {
                counts[tag] = (counts[tag] ?: 0) + 1
            }
        }
        val top = counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
        _uiState.update { it.copy(myTags = top) }
    }

    fun onContentChange(value: String) {
        _uiState.update { it.copy(content = value) }
    }

    fun onReflectionChange(value: String) {
        _uiState.update { it.copy(reflection = value) }
    }

    fun onPageChange(value: String) {
        // Only digits and hyphens survive, so "p.12-15" becomes "12-15".
        _uiState.update { it.copy(pageNum = value.filter { c -> c.isDigit() || c == '-' }) }
    }

    /** 标签输入:逗号分隔即成标签,平时内容停在输入框里不上标签。 */
    fun onTagDraftChange(value: String) {
        // The accepted separators are the ASCII comma, the full-width comma and the enumeration
        // comma. Without one of them the text stays as a draft.
        if (!value.contains(',') && !value.contains('，') && !value.contains('、')) {
            _uiState.update { it.copy(tagDraft = value) }
            return
        }
        val parts = value.split(',', '，', '、')
        _uiState.update { state ->
            val tags = state.tags.toMutableList()
            // Every piece except the last is a finished tag. The last piece is still being typed
            // and becomes the new draft. Example: "poem,night,mo" adds poem and night and leaves
            // "mo". Blank pieces and duplicates are skipped.
            for (i in 0 until parts.size - 1) {
                val t = parts[i].trim()
                if (t.isNotEmpty() && t !in tags) tags.add(t)
            }
            state.copy(tags = tags, tagDraft = parts.last().trim())
        }
    }

    /** 提交草稿作标签(带上未打逗号的手输标签)。 */
    fun commitTagDraft() {
        val draft = _uiState.value.tagDraft
        if (draft.isBlank()) return
        _uiState.update { state ->
            val tags = state.tags.toMutableList()
            // Tags that are already present are not added again. The draft is cleared either way.
            for (t in splitTagText(draft)) if (t !in tags) tags.add(t)
            state.copy(tags = tags, tagDraft = "")
        }
    }

    fun addTag(tag: String) {
        _uiState.update { state ->
            if (tag in state.tags) state else state.copy(tags = state.tags + tag)
        }
    }

    fun removeTag(tag: String) {
        _uiState.update { state -> state.copy(tags = state.tags.filterNot { it == tag }) }
    }

    /** 打开选书弹窗:书架为空时不弹空框,给提示。 */
    fun openPicker() {
        if (_uiState.value.shelfItems.isEmpty()) {
            // The toast goes through the effect channel like the others, so the picker never opens
            // over an empty list.
            viewModelScope.launch { _effects.trySend(ExcerptEditEffect.ShowToast("书架为空，先把书加入书架吧")) }
            return
        }
        _uiState.update { it.copy(isPickerOpen = true) }
    }

    fun closePicker() {
        _uiState.update { it.copy(isPickerOpen = false) }
    }

    /** 选中某本书并关闭选书弹窗。 */
    fun selectBook(item: ShelfItem) {
        _uiState.update { it.copy(selectedShelfId = item.id, selectedBookName = item.book.bookName, isPickerOpen = false) }
    }

    fun save() {
        val state = _uiState.value
        // 已有摘抄详情未回填完成前禁止保存
        if (state.excerptId > 0 && !state.detailLoaded) return
        // 保存针对当前选中的书（fixedBook 只读）
        val bookId = state.currentShelf?.bookId ?: state.fixedBookId
        val content = state.content.trim()
        // Only new excerpts need a book, because the update call sends no bookId.
        if (state.excerptId <= 0 && bookId <= 0) {
            viewModelScope.launch { _effects.trySend(ExcerptEditEffect.ShowToast("请先选择书籍")) }
            return
        }
        if (content.isEmpty()) {
            viewModelScope.launch { _effects.trySend(ExcerptEditEffect.ShowToast("摘抄内容不能为空")) }
            return
        }
        // This guard blocks a second save while one is running. The flag itself is only set inside
        // the launched coroutine.
        if (state.isSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            // The request uses the snapshot state, so edits made while saving are not sent.
            val result = if (state.excerptId > 0) {
                excerptRepository.update(state.excerptId, content, state.pageNum.trim(), state.submitTags, state.reflection.trim())
            } else {
                excerptRepository.create(bookId, content, state.pageNum.trim(), state.submitTags, state.reflection.trim())
            }
            // The flag is cleared before the result is checked, which re-enables saving after a
            // failure as well as after success.
            _uiState.update { it.copy(isSaving = false) }
            result.fold(
                onSuccess = {
                    _effects.trySend(ExcerptEditEffect.ShowToast(if (state.excerptId > 0) "摘抄已更新" else "摘抄已保存"))
                    _uiState.update { it.copy(saved = true) }
                },
                onFailure = { e -> _effects.trySend(ExcerptEditEffect.ShowToast(e.toMessage("保存失败"))) },
            )
        }
    }
}
