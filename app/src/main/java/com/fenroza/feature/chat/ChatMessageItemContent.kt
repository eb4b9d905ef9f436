/*
 * Lazy-list item content that draws the message at each index as a bubble and does not use the
 * item scope.
 */
package com.fenroza.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenroza.core.model.ChatMessage

class ChatMessageItemContent(
    private val items: List<ChatMessage>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        MessageBubble(message = items[index])
    }
}
