/*
 * Renders one conversation row, handing it open and delete callbacks remembered per conversation
 * so they are rebuilt only when their inputs change.
 */
package com.fenroza.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenroza.core.model.Conversation

@Composable
internal fun LazyItemScope.ChatHistoryItem(items: List<Conversation>, index: Int, onOpenConversation: (Long, Long, Long, String) -> Unit, viewModel: ChatHistoryViewModel) {
    val conversation = items[index]
    // A null book or excerpt id is passed on as 0L.
    val onOpen = remember(onOpenConversation, conversation) { { onOpenConversation(conversation.id, conversation.bookId ?: 0L, conversation.excerptId ?: 0L, conversation.bookNameOf()) } }
    val onDelete = remember(viewModel, conversation) { { viewModel.delete(conversation.id) } }
    HistoryRow(conversation, onOpen, onDelete)
}
