/*
 * Keeps the chat history screen's state: a list of conversations for the chosen type and day-range
 * filters, plus one-off toast effects. Each filter change saves the new filter and calls reload,
 * which reads the filters from the state, asks the repository for page 1, and puts the result in
 * the list. After a load, conversations with no title get one taken from their first user message.
 * Delete removes a row from the list only after the repository confirms it.
 */
package com.fenroza.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.ChatRepository
import com.fenroza.core.model.Conversation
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
class ChatHistoryViewModel @Inject constructor(
    private val chatRepository: ChatRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChatHistoryUiState())
    val uiState: StateFlow<ChatHistoryUiState> = _uiState.asStateFlow()

    /**
     * Buffered so trySend never suspends. Through receiveAsFlow each effect goes to only one
     * collector.
     */
    private val _effects = Channel<ChatHistoryEffect>(Channel.BUFFERED)
    val effects: Flow<ChatHistoryEffect> = _effects.receiveAsFlow()

    /** The running list load; a newer reload cancels it, so only the latest filters fill the list. */
    private var loadJob: Job? = null

    /**
     * The first load starts as soon as the view model is created.
     */
    init {
        reload()
    }

    fun onTypeFilterChange(filter: ChatTypeFilter) {
        // If the filter is the same, nothing happens, so choosing it again does not reload.
        if (_uiState.value.typeFilter == filter) return
        _uiState.update { it.copy(typeFilter = filter) }
        reload()
    }

    fun onDaysFilterChange(filter: DaysFilter) {
        if (_uiState.value.daysFilter == filter) return
        _uiState.update { it.copy(daysFilter = filter) }
        reload()
    }

    fun reload() {
        // The filters are read from this snapshot. A blank type key becomes null, and days of 0 or
        // less become null, so neither filter is sent.
        val state = _uiState.value
        _uiState.update { it.copy(isLoading = true) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            chatRepository.conversations(
                chatType = state.typeFilter.key.takeIf { it.isNotBlank() },
                page = 1,
                pageSize = PAGE_SIZE,
                days = state.daysFilter.days.takeIf { it > 0 },
            ).onSuccess { data ->
                val list = data.list.filter { (it.messageCount ?: 0) > 0 }
                _uiState.update { it.copy(isLoading = false, items = list) }
                fillMissingTitles(list)
            }.onFailure { error ->
                _uiState.update { it.copy(isLoading = false) }
                _effects.trySend(ChatHistoryEffect.ShowToast(error.message ?: "加载失败"))
            }
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            chatRepository.deleteConversation(id).onSuccess {
                _uiState.update { state ->
                    state.copy(items = state.items.filterNot { it.id == id })
                }
                _effects.trySend(ChatHistoryEffect.ShowToast("已删除"))
            }.onFailure { error ->
                _effects.trySend(ChatHistoryEffect.ShowToast(error.message ?: "删除失败"))
            }
        }
    }

    // Untitled conversations get a title taken from their first user message.
    private fun fillMissingTitles(items: List<Conversation>) {
        // At most 10 blank-titled conversations are fetched, one after another, in a single
        // coroutine.
        val missing = items
            .filter { it.title.isBlank() }
            .take(MAX_TITLE_FIX)
        if (missing.isEmpty()) return
        viewModelScope.launch {
            missing.forEach { item ->
                chatRepository.conversation(item.id).onSuccess { detail ->
                    val snippet = detail.messages
                        .firstOrNull { it.role == "user" }
                        ?.content
                        ?.replace(Regex("\\s+"), " ")
                        ?.trim()
                        .orEmpty()
                    if (snippet.isNotBlank()) {
                        _uiState.update { state ->
                            state.copy(
                                items = state.items.map {
                                    // Matching by id in the current list means a conversation
                                    // deleted meanwhile is simply not updated.
                                    if (it.id == item.id) it.copy(title = snippet.take(TITLE_MAX_CHARS)) else it
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
        const val MAX_TITLE_FIX = 10
        const val TITLE_MAX_CHARS = 28
    }
}
