/*
 * Lazy-list item content that draws the message at each index as a bubble and does not use the
 * item scope.
 */
package com.fenroza.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenroza.core.model.ChatMessage

fun ChatMessageItemContent(
    items: List<ChatMessage>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        MessageBubble(message = items[index])
}
