/*
 * Immutable screen state: conversations, both active filters, and a loading flag that starts true.
 */
package com.fenroza.feature.chat

import com.fenroza.core.model.Conversation

data class ChatHistoryUiState(
    val items: List<Conversation> = emptyList(),
    val typeFilter: ChatTypeFilter = ChatTypeFilter.ALL,
    val daysFilter: DaysFilter = DaysFilter.ALL,
    val isLoading: Boolean = true,
)
