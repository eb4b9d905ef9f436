/*
 * Holds the state for a screen that logs a reading session against a shelf book. One state flow
 * drives rendering, and one-off toasts and the saved signal go through a buffered channel. load
 * fills the shelf options, and the picker and input handlers edit the state. save turns the
 * entered minutes into a start and end time ending now, then calls the repository.
 */
package com.fenroza.feature.record

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.fenroza.core.data.RecordRepository
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ShelfItem
import java.time.LocalDateTime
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
class RecordEditViewModel @Inject constructor(
    private val repository: RecordRepository,
) : ViewModel() {

    /**
     * Every handler changes state through update on this flow, so each change is a copy of the
     * previous state.
     */
    private val _uiState = MutableStateFlow(RecordEditUiState())
    val uiState: StateFlow<RecordEditUiState> = _uiState.asStateFlow()

    /**
     * Buffered so that effects sent before the screen collects are kept rather than dropped;
     * receiveAsFlow hands each effect to a single collector.
     */
    private val _effects = Channel<RecordEditEffect>(Channel.BUFFERED)
    val effects: Flow<RecordEditEffect> = _effects.receiveAsFlow()

    /** 加载书架选项；prefillShelfId > 0 时预先选中对应书。 */
    fun load(prefillShelfId: Long = -1L, prefillBookName: String = "") {
        // The prefill is applied at once so the chosen book shows before the options arrive; ids
        // of zero or below mean no prefill.
        if (prefillShelfId > 0) {
            _uiState.update { it.copy(selectedShelfId = prefillShelfId, selectedBookName = prefillBookName) }
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingShelf = true) }
            repository.shelfOptions()
                .onSuccess { items ->
                    _uiState.update { state ->
                        // 优先选已选中的书；否则选 READING 书，再否则选第一本
                        val autoSelect = items.firstOrNull { it.status == ReadStatus.READING } ?: items.firstOrNull()
                        // If the prefilled id is not on the shelf, the automatic choice replaces
                        // it; with an empty list preselect is null and the earlier selection
                        // fields are kept.
                        val preselect = items.firstOrNull { it.id == state.selectedShelfId } ?: autoSelect
                        state.copy(
                            shelfItems = items,
                            selectedShelfId = preselect?.id ?: state.selectedShelfId,
                            selectedBookName = preselect?.book?.bookName ?: state.selectedBookName,
                            selectedCoverPath = preselect?.book?.coverPath ?: state.selectedCoverPath,
                            isLoadingShelf = false,
                        )
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoadingShelf = false) }
                    _effects.trySend(RecordEditEffect.ShowToast(e.toMessage("书架加载失败")))
                }
        }
    }

    fun openPicker() {
        // shelfItems is filled only by a successful load, so before it finishes or after it fails
        // the picker stays closed and a toast is shown instead.
        if (_uiState.value.shelfItems.isEmpty()) {
            viewModelScope.launch {
                _effects.trySend(RecordEditEffect.ShowToast("书架为空，先把书加入书架吧"))
            }
            return
        }
        _uiState.update { it.copy(isPickerOpen = true) }
    }

    fun closePicker() = _uiState.update { it.copy(isPickerOpen = false) }

    fun selectBook(item: ShelfItem) = _uiState.update {
        it.copy(
            selectedShelfId = item.id,
            selectedBookName = item.book.bookName,
            selectedCoverPath = item.book.coverPath,
            isPickerOpen = false,
        )
    }

    fun onDurationChange(value: String) = _uiState.update {
        // Non-digits are dropped, so typing "3a0" stores "30"; minus signs and decimals cannot get
        // in.
        it.copy(durationText = value.filter(Char::isDigit))
    }

    fun onPagesChange(value: String) = _uiState.update {
        it.copy(pagesText = value.filter(Char::isDigit))
    }

    fun save() {
        val state = _uiState.value
        // Both checks run before the isSaving check and return without touching state, so their
        // toasts show even while a save runs.
        if (state.selectedShelfId <= 0) {
            viewModelScope.launch { _effects.trySend(RecordEditEffect.ShowToast("请先选择书籍")) }
            return
        }
        // Blank text, or digits too large for an Int, parse as null and become 0, which the next
        // check rejects.
        val durationMin = state.durationText.toIntOrNull() ?: 0
        if (durationMin <= 0) {
            viewModelScope.launch { _effects.trySend(RecordEditEffect.ShowToast("请填写阅读时长")) }
            return
        }
        // Ignores further calls while a save is still marked in progress.
        if (state.isSaving) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            // The session is taken to end now: entering 30 at 10:00:00 gives a start of 09:30:00.
            val end = LocalDateTime.now()
            val start = end.minusMinutes(durationMin.toLong())
            // Pages are optional, and an empty field records 0.
            val pages = state.pagesText.toIntOrNull() ?: 0
            repository.create(
                shelfId = state.selectedShelfId,
                startTime = start.format(ISO_FORMATTER),
                endTime = end.format(ISO_FORMATTER),
                readPages = pages,
            ).onSuccess {
                // The toast is sent before Saved, so a collector receives it first.
                _effects.trySend(RecordEditEffect.ShowToast("阅读记录已保存"))
                _effects.trySend(RecordEditEffect.Saved)
            }.onFailure { e ->
                _effects.trySend(RecordEditEffect.ShowToast(e.toMessage("保存失败")))
            }
            // Runs after either outcome, so saving is re-enabled after a failure as well.
            _uiState.update { it.copy(isSaving = false) }
        }
    }

    private companion object {
        /**
         * Formats local wall-clock time to the second, with no zone or offset.
         */
        val ISO_FORMATTER = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
    }
}
