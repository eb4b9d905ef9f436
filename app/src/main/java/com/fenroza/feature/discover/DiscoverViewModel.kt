/*
 * Loads the current user when created, then runs a two-step import: parseImportText turns JSON
 * text into preview books and opens the sheet, and doImport uploads that preview. State is
 * published as a StateFlow, and one-off toasts go out through a buffered channel. doImport does
 * nothing until a parse has filled the preview. After a successful upload, importResult blocks a
 * second upload until a new parse clears it.
 */
package com.fenroza.feature.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.fenroza.core.data.ExcerptRepository
import com.fenroza.core.data.SessionRepository
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * 我(发现 Tab)。
 *
 *   · 用户信息:走 SessionRepository.me()
 *   · 导入书摘:parseImportText → parseBooks 客户端解析 → ExcerptRepository.importBooks 批量上传
 */
@HiltViewModel
class DiscoverViewModel @Inject constructor(
    private val session: SessionRepository,
    private val excerptRepository: ExcerptRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DiscoverUiState())
    val uiState: StateFlow<DiscoverUiState> = _uiState.asStateFlow()

    /**
     * trySend on a full buffer drops the toast instead of suspending, and receiveAsFlow hands each
     * toast to only one collector.
     */
    private val _effects = Channel<DiscoverEffect>(Channel.BUFFERED)
    val effects: Flow<DiscoverEffect> = _effects.receiveAsFlow()

    init {
        loadUser()
    }

    private fun loadUser() {
        viewModelScope.launch {
            // A failed me() call is discarded, so the state keeps whatever user it already had.
            val user = session.me().getOrNull()
            if (user != null) {
                _uiState.update { it.copy(user = user) }
            }
            // Runs whether or not me() succeeded.
            _uiState.update { it.copy(isDemoMode = !session.isLoggedIn()) }
        }
    }

    /** 解析导入 JSON。空/异常 → 弹错。 */
    fun parseImportText(text: String) {
        if (text.isBlank()) {
            viewModelScope.launch { _effects.trySend(DiscoverEffect.ShowToast("文件为空或读取失败")) }
            return
        }
        // Malformed JSON throws from the JSONArray constructor; runCatching turns that into an
        // empty list, so it gets the same toast as JSON with no valid books.
        val books = runCatching { parseBooks(text) }.getOrNull().orEmpty()
        if (books.isEmpty()) {
            viewModelScope.launch {
                _effects.trySend(DiscoverEffect.ShowToast("未识别到有效书摘，请检查 JSON 格式"))
            }
            return
        }
        // Resetting importResult is what re-enables doImport for the new preview.
        _uiState.update {
            it.copy(
                isImportSheetOpen = true,
                importPreview = books,
                importResult = null,
            )
        }
    }

    /** 解析 JSON 数组,元素形如 {book_name, author, extracts[]}。 */
    private fun parseBooks(text: String): List<ImportBook> {
        val arr = JSONArray(text)
        val out = mutableListOf<ImportBook>()
        for (i in 0 until arr.length()) {
            // Non-object entries, blank names and a missing extracts array each skip the whole
            // book.
            val b = arr.optJSONObject(i) ?: continue
            val name = b.optString("book_name").trim()
            if (name.isEmpty()) continue
            val rawExtracts = b.optJSONArray("extracts") ?: continue
            val extracts = mutableListOf<ImportExtract>()
            for (j in 0 until rawExtracts.length()) {
                val e = rawExtracts.optJSONObject(j) ?: continue
                // Extracts with blank text are dropped; comment and author are kept untrimmed, and a
                // JSON null counts as empty (optString alone would give the text "null").
                val origin = e.optString("original_text").trim()
                if (origin.isEmpty()) continue
                extracts.add(ImportExtract(originalText = origin, comment = e.optString("comment").takeUnless { e.isNull("comment") }.orEmpty()))
            }
            // For example, a book whose extracts have texts "" and "x" keeps one extract, and a
            // book left with none is dropped.
            if (extracts.isNotEmpty()) {
                val author = b.optString("author").takeUnless { b.isNull("author") }.orEmpty()
                out.add(ImportBook(bookName = name, author = author, extracts = extracts))
            }
        }
        return out
    }

    /**
     * Preview and result stay in state, so reopening shows them unchanged.
     */
    fun closeImportSheet() {
        _uiState.update { it.copy(isImportSheetOpen = false) }
    }

    fun doImport() {
        val state = _uiState.value
        if (state.isImporting || state.importPreview.isEmpty() || state.importResult != null) return
        viewModelScope.launch {
            _uiState.update { it.copy(isImporting = true) }
            // The payload is built from the snapshot taken before launch.
            val payloadBooks = state.importPreview.map { b ->
                mapOf(
                    "book_name" to b.bookName,
                    "author" to b.author,
                    "extracts" to b.extracts.map { e ->
                        mapOf("original_text" to e.originalText, "comment" to e.comment)
                    },
                )
            }
            excerptRepository.importBooks(payloadBooks)
                .onSuccess { result ->
                    _uiState.update { it.copy(isImporting = false, importResult = result) }
                    _effects.trySend(
                        DiscoverEffect.ShowToast("导入 ${result.imported} 条，跳过 ${result.skipped} 条"),
                    )
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isImporting = false) }
                    // A blank message gets the longer fallback text and a null message gets the
                    // shorter one.
                    _effects.trySend(
                        DiscoverEffect.ShowToast(e.message?.ifBlank { "导入失败，请稍后重试" } ?: "导入失败"),
                    )
                }
        }
    }
}
