/*
 * Holds the reader screen's state and loads a book into it. load first looks up the ebook info,
 * then the saved progress, then downloads the file. onProgress and the display setters change the
 * state as the reader is used. Every change goes through MutableStateFlow.update, so each one is
 * an atomic copy of the previous ReaderUiState. onProgress only saves to the repository once load
 * has set a positive bookId.
 */
package com.fenroza.feature.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.EbookRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ReaderViewModel @Inject constructor(
    private val repository: EbookRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ReaderUiState())
    val uiState: StateFlow<ReaderUiState> = _uiState.asStateFlow()

    private val _effects = Channel<ReaderEffect>(Channel.BUFFERED)
    val effects: Flow<ReaderEffect> = _effects.receiveAsFlow()

    /**
     * Time of the last progress save, in epoch millis. Starting at 0 lets the first onProgress
     * call save.
     */
    private var lastSavedAt = 0L

    /** True while the newest position has been held back by the 5-second limit and not yet saved. */
    private var unsaved = false

    fun load(bookId: Long, bookName: String) {
        // Set before the coroutine starts so that onProgress already has the bookId while the
        // download is still running.
        _uiState.update { it.copy(bookId = bookId, bookName = bookName) }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, loadError = "") }
            // If the info lookup fails or finds no ebook, the launch returns early with a fixed
            // error message, so progress and download are never tried.
            val info = repository.info(bookId).getOrNull() ?: run {
                _uiState.update { state -> state.copy(isLoading = false, loadError = "这本书还没有上传电子书") }
                return@launch
            }
            val progress = repository.progress(bookId).getOrNull()
            // The repository keeps percentage on a 0–100 scale and the UI keeps 0–1, so a stored
            // 42.5 becomes 0.425. A missing or blank cfi leaves initialLocatorJson null.
            _uiState.update {
                it.copy(
                    ebookId = info.id,
                    initialLocatorJson = progress?.cfi?.takeIf(String::isNotBlank),
                    progressPercent = (progress?.percentage ?: 0.0) / 100.0,
                    chapterTitle = progress?.chapterTitle.orEmpty(),
                )
            }
            repository.download(info.id)
                .onSuccess { file -> _uiState.update { it.copy(isLoading = false, epubFile = file) } }
                .onFailure { error -> _uiState.update { it.copy(isLoading = false, loadError = error.message ?: "电子书下载失败") } }
        }
    }

    fun toggleChrome() {
        _uiState.update { it.copy(chromeVisible = !it.chromeVisible) }
    }

    fun onProgress(percentage: Double, chapterTitle: String, locatorJson: String) {
        _uiState.update {
            it.copy(
                progressPercent = percentage,
                chapterTitle = chapterTitle.ifBlank { it.chapterTitle },
                initialLocatorJson = locatorJson,
            )
        }
        // Persist progress at most once every 5 seconds.
        val now = System.currentTimeMillis()
        // The state is already updated above, so only the save is throttled. After a save at 1000
        // ms, a call at 3000 is skipped and a call at 7000 saves. A skipped position is saved when
        // the reader closes.
        if (now - lastSavedAt < 5_000) { unsaved = true; return }
        lastSavedAt = now
        unsaved = false
        val current = _uiState.value
        if (current.bookId <= 0) return
        viewModelScope.launch {
            repository.saveProgress(
                bookId = current.bookId,
                cfi = locatorJson,
                percentage = percentage * 100.0,
                chapterTitle = chapterTitle,
                position = null,
            )
        }
    }

    override fun onCleared() {
        val s = _uiState.value
        if (!unsaved || s.bookId <= 0) return
        // viewModelScope is already cancelled here, so the last position goes out on its own scope.
        CoroutineScope(Dispatchers.IO).launch {
            repository.saveProgress(
                bookId = s.bookId,
                cfi = s.initialLocatorJson,
                percentage = s.progressPercent * 100.0,
                chapterTitle = s.chapterTitle,
                position = null,
            )
        }
    }

    fun onThemeChange(theme: ReaderTheme) {
        _uiState.update { it.copy(theme = theme) }
    }

    fun onFontSizeChange(delta: Int) {
        // Clamped, so a font size of 31 with a delta of +2 gives 32.
        _uiState.update { it.copy(fontSize = (it.fontSize + delta).coerceIn(12, 32)) }
    }

    fun onLineSpacingCycle() {
        // Cycles through 0, 1, 2 and back to 0.
        _uiState.update { it.copy(lineSpacingIndex = (it.lineSpacingIndex + 1) % 3) }
    }

    fun toggleToc() {
        _uiState.update { it.copy(tocVisible = !it.tocVisible) }
    }

    fun toggleSettings() {
        _uiState.update { it.copy(settingsVisible = !it.settingsVisible) }
    }

    fun closePanels() {
        _uiState.update { it.copy(tocVisible = false, settingsVisible = false) }
    }
}
