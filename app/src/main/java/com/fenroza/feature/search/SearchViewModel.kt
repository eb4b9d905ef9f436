/*
 * Drives the book search screen by keeping every form and result field in one SearchUiState
 * StateFlow, while one-shot toasts and navigation go out through a buffered effect channel. The
 * input callbacks only copy values into that state. search, addToShelf and submitManual each read
 * a snapshot of the state, validate it, then launch a coroutine that sets a busy flag, awaits a
 * repository Result and clears the flag on both success and failure. Those busy flags and
 * addedBookIds are what stop repeated requests.
 */
package com.fenroza.feature.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.fenroza.core.data.SearchRepository
import com.fenroza.core.data.ShelfRepository
import com.fenroza.core.model.BookInfo
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val searchRepository: SearchRepository,
    private val shelfRepository: ShelfRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * receiveAsFlow hands each effect to a single collector once, so a toast or navigation is
     * consumed rather than replayed the way uiState is.
     */
    private val _effects = Channel<SearchEffect>(Channel.BUFFERED)
    val effects: Flow<SearchEffect> = _effects.receiveAsFlow()

    fun onModeChange(mode: SearchMode) {
        // Resets searched so the new mode starts as not yet searched, while the old books and
        // source stay in state.
        _uiState.update { it.copy(mode = mode, searched = false) }
    }

    fun onInputChange(value: String) {
        _uiState.update { it.copy(input = value) }
    }

    fun onManualFieldChange(field: String, value: String) {
        _uiState.update {
            // Unknown field names leave the state unchanged; pages keeps only digits, so "12a3" is
            // stored as "123", which submitManual later parses with toIntOrNull.
            when (field) {
                "name" -> it.copy(manualName = value)
                "author" -> it.copy(manualAuthor = value)
                "publisher" -> it.copy(manualPublisher = value)
                "isbn" -> it.copy(manualIsbn = value)
                "pages" -> it.copy(manualPages = value.filter { c -> c.isDigit() })
                "desc" -> it.copy(manualDesc = value)
                else -> it
            }
        }
    }

    fun onManualCoverPicked(base64: String, preview: String) {
        _uiState.update { it.copy(manualCoverBase64 = base64, manualCoverPreview = preview) }
    }

    fun clearManualCover() {
        _uiState.update { it.copy(manualCoverBase64 = "", manualCoverPreview = "") }
    }

    fun search() {
        val state = _uiState.value
        val keyword = state.input.trim()
        if (keyword.isEmpty()) { viewModelScope.launch { _effects.trySend(SearchEffect.ShowToast("请输入搜索内容")) }; return }
        // isSearching is only set inside the launched coroutine, and it is cleared in both fold
        // branches.
        if (state.isSearching) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSearching = true) }
            // The mode comes from the snapshot taken at the call, and every mode other than ISBN
            // uses keyword search.
            val res = when (state.mode) {
                SearchMode.ISBN -> searchRepository.searchByIsbn(keyword)
                else -> searchRepository.searchByKeyword(keyword)
            }
            res.fold(
                onSuccess = { result -> _uiState.update { it.copy(isSearching = false, searched = true, results = result.books, source = result.source) } },
                onFailure = {
                    _uiState.update { s -> s.copy(isSearching = false) }
                    _effects.trySend(SearchEffect.ShowToast(it.message ?: "搜索失败"))
                }
            )
        }
    }

    fun addToShelf(book: BookInfo) {
        val state = _uiState.value
        // An addingBookId of -1 means idle and any value of 0 or more means an add is running, so
        // one book is added at a time and books already in addedBookIds are ignored.
        if (state.addingBookId >= 0 || state.addedBookIds.contains(book.id)) return
        viewModelScope.launch {
            _uiState.update { it.copy(addingBookId = book.id) }
            // Books are always shelved with the status "want"; on success the id joins
            // addedBookIds, so the same book cannot be added again while this ViewModel lives.
            shelfRepository.addToShelf(book.id, "want").fold(
                onSuccess = {
                    _uiState.update { st -> st.copy(addingBookId = -1, addedBookIds = st.addedBookIds + book.id) }
                    _effects.trySend(SearchEffect.ShowToast("已加入书架（想读）"))
                },
                onFailure = {
                    _uiState.update { st -> st.copy(addingBookId = -1) }
                    _effects.trySend(SearchEffect.ShowToast(it.message ?: "加入书架失败"))
                }
            )
        }
    }

    fun submitManual() {
        val state = _uiState.value
        val name = state.manualName.trim()
        if (name.isEmpty()) { viewModelScope.launch { _effects.trySend(SearchEffect.ShowToast("请填写书名")) }; return }
        if (state.isManualSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isManualSaving = true) }
            searchRepository.manualAdd(
                name = name,
                author = state.manualAuthor.trim(),
                publisher = state.manualPublisher.trim(),
                isbn = state.manualIsbn.trim(),
                pages = state.manualPages.toIntOrNull() ?: 0,
                desc = state.manualDesc.trim(),
                coverBase64 = state.manualCoverBase64
            ).fold(
                onSuccess = { book ->
                    _uiState.update { it.copy(isManualSaving = false) }
                    _effects.trySend(SearchEffect.ShowToast("《${book.bookName}》已录入"))
                    _effects.trySend(SearchEffect.NavigateToBook(book.id))
                },
                onFailure = {
                    _uiState.update { st -> st.copy(isManualSaving = false) }
                    _effects.trySend(SearchEffect.ShowToast(it.message ?: "录入失败"))
                }
            )
        }
    }
}
