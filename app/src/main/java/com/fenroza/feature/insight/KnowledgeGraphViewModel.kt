/*
 * Holds the knowledge-graph screen state in a StateFlow and sends one-off toast messages through a
 * separate channel. Construction triggers load, which fetches the whole graph, while openNode and
 * closeDetail drive the detail panel through the detailLoading and selectedDetail fields.
 */
package com.fenroza.feature.insight

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.KnowledgeRepository
import dagger.hilt.android.lifecycle.HiltViewModel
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

@HiltViewModel
class KnowledgeGraphViewModel @Inject constructor(
    private val repository: KnowledgeRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(KnowledgeGraphUiState())
    val uiState: StateFlow<KnowledgeGraphUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel lets trySend queue toasts without suspending, and receiveAsFlow hands
     * each toast to only one collector.
     */
    private val _effects = Channel<KnowledgeGraphEffect>(Channel.BUFFERED)
    val effects: Flow<KnowledgeGraphEffect> = _effects.receiveAsFlow()

    /** The running node-detail request; a newer openNode or closeDetail cancels it. */
    private var detailJob: Job? = null

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // On a reload, the previously loaded graph stays in state while isLoading is true
            // again.
            _uiState.update { it.copy(isLoading = true) }
            repository.graph().fold(
                onSuccess = { g -> _uiState.update { it.copy(isLoading = false, graph = g) } },
                onFailure = { e ->
                    _uiState.update { it.copy(isLoading = false) }
                    _effects.trySend(KnowledgeGraphEffect.ShowToast(e.message ?: "图谱加载失败"))
                },
            )
        }
    }

    /**
     * Filtering only stores the type and does not fetch again.
     */
    fun onFilterChange(type: String) {
        _uiState.update { it.copy(filterType = type) }
    }

    /** 点击节点 → 加载详情。 */
    fun openNode(nodeId: Long) {
        // This is set before launching so the panel shows a loading state at once and never shows
        // the previous node's detail.
        _uiState.update { it.copy(detailLoading = true, selectedDetail = null) }
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            repository.nodeDetail(nodeId).fold(
                onSuccess = { detail ->
                    if (detail == null) {
                        _uiState.update { it.copy(detailLoading = false) }
                        _effects.trySend(KnowledgeGraphEffect.ShowToast("节点不存在"))
                    } else {
                        _uiState.update { it.copy(detailLoading = false, selectedDetail = detail) }
                    }
                },
                onFailure = { e ->
                    _uiState.update { it.copy(detailLoading = false) }
                    _effects.trySend(KnowledgeGraphEffect.ShowToast(e.message ?: "加载失败"))
                },
            )
        }
    }

    fun closeDetail() {
        detailJob?.cancel()
        _uiState.update { it.copy(detailLoading = false, selectedDetail = null) }
    }
}
