/*
 * Loads and regenerates a reader portrait through PortraitRepository and exposes it as a single
 * PortraitUiState, with one-off toast messages sent through a separate effects stream. Both load
 * and generate run in viewModelScope, set their own progress flag, then either mark the state
 * empty, warn, or pass the data to applyPortrait. applyPortrait turns the raw maps and timeline
 * into sorted lists for display, so the UI never sorts itself.
 */
package com.fenroza.feature.portrait

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.PortraitRepository
import com.fenroza.core.model.GrowthTimelineItem
import com.fenroza.core.model.PortraitData
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class PortraitViewModel @Inject constructor(
    private val repository: PortraitRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(PortraitUiState())
    val uiState: StateFlow<PortraitUiState> = _uiState.asStateFlow()

    /**
     * Effects go through a buffered channel rather than the state, so each toast is received once
     * by one collector and is not shown again when the state is re-collected; trySend never
     * suspends the caller.
     */
    private val _effects = Channel<PortraitEffect>(Channel.BUFFERED)
    val effects: Flow<PortraitEffect> = _effects.receiveAsFlow()

    /**
     * Loading starts as soon as the ViewModel is created, so the first collected state may already
     * show isLoading.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            repository.portrait()
                .onSuccess { data ->
                    if (data == null) {
                        // A successful call with null data is the empty case, not an error, so no
                        // toast is sent.
                        _uiState.update { it.copy(isLoading = false, notGenerated = true) }
                    } else {
                        applyPortrait(data)
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false) }
                    _effects.trySend(PortraitEffect.ShowToast(e.message ?: "画像加载失败"))
                }
        }
    }

    fun generate(force: Boolean = false) {
        // A call made while the isGenerating flag is set returns without doing anything.
        if (_uiState.value.isGenerating) return
        viewModelScope.launch {
            _uiState.update { it.copy(isGenerating = true) }
            repository.generate(force = force)
                .onSuccess { data ->
                    if (data == null) {
                        _uiState.update { it.copy(isGenerating = false) }
                        _effects.trySend(PortraitEffect.ShowToast("暂无足够数据生成画像"))
                    } else {
                        applyPortrait(data)
                        // applyPortrait resets only isLoading, so the generating flag is cleared
                        // here separately.
                        _uiState.update { it.copy(isGenerating = false) }
                        _effects.trySend(PortraitEffect.ShowToast("画像已更新"))
                    }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isGenerating = false) }
                    _effects.trySend(PortraitEffect.ShowToast(e.message ?: "生成失败"))
                }
        }
    }

    fun toggleTimeline() {
        _uiState.update { it.copy(timelineExpanded = !it.timelineExpanded) }
    }

    private fun applyPortrait(data: PortraitData) {
        // Entries with a value of zero or less are dropped and the rest are ordered highest first,
        // e.g. {a=0.2, b=0, c=0.5} gives [c, a].
        _uiState.update { state ->
            val topics = data.topicWeight.entries
                .filter { it.value > 0 }
                .map { WeightItem(it.key, it.value) }
                .sortedByDescending { it.value }
            val emotions = data.emotionTags.entries
                .filter { it.value > 0 }
                .map { WeightItem(it.key, it.value) }
                .sortedByDescending { it.value }
            // Newest date comes first, and entries with the same date are ordered by higher
            // version first.
            val sortedTimeline = data.growthTrend.timeline
                .sortedWith(compareByDescending<GrowthTimelineItem> { it.date }
                    .thenByDescending { it.version })
            // Every new portrait collapses the timeline and clears the empty flag.
            state.copy(
                isLoading = false,
                portrait = data,
                topics = topics,
                emotions = emotions,
                timeline = sortedTimeline,
                timelineExpanded = false,
                notGenerated = false
            )
        }
    }
}
