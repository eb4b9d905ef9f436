/*
 * Immutable chat screen state: conversation, messages, input, streaming drafts and optional book
 * or excerpt context. Getters derive the chat type, whether sending is allowed, and the
 * empty-screen texts from it.
 */
package com.fenroza.feature.chat

import com.fenroza.core.model.ChatMessage

data class ChatUiState(
    val conversationId: Long = 0,
    val messages: List<ChatMessage> = emptyList(),
    val input: String = "",
    val isStreaming: Boolean = false,
    /** 流式输出中的草稿正文 */
    val draft: String = "",
    /** 推理流式草稿 */
    val reasoning: String = "",
    val isReasoningActive: Boolean = false,
    val isLoadingConversation: Boolean = true,
    val isCreatingConversation: Boolean = false,
    /** 伴读语境（bookId>0 才是伴读） */
    val bookId: Long = 0,
    val bookName: String = "",
    val excerptId: Long = 0,
    val excerptText: String = "",
) {
    val isExcerptChat get() = excerptId > 0

    /** 会话类型：excerpt > book > global（三者互斥，由 id 决定） */
    val chatType get() = when {
        // Excerpt outranks book: excerptId=3 with bookId=5 yields "excerpt".
        excerptId > 0 -> "excerpt"
        bookId > 0 -> "book"
        else -> "global"
    }

    /**
     * With the default conversationId of 0, sending stays off until a conversation is set.
     */
    val sendEnabled get() = !isStreaming && !isCreatingConversation && conversationId > 0

    val emptyTitle get() = when {
        isExcerptChat -> "来聊聊这段摘抄"
        // A book chat with a blank bookName falls back to the global texts.
        bookName.isNotBlank() -> "和墨墨聊聊《$bookName》"
        else -> "你好，我是墨墨"
    }

    val emptyDesc get() = when {
        isExcerptChat -> "可以问我这段话的含义、背景，或帮你写读后感"
        bookName.isNotBlank() -> "可以问我书中情节、人物与主题"
        else -> "你的 AI 阅读伙伴，懂书也懂你"
    }

    /**
     * Book chats get the same prompts as global chats.
     */
    val quickPrompts get() = if (isExcerptChat) {
        listOf("这段话该怎么理解？", "帮我写一句读后感", "它和书中其他部分有什么联系？")
    } else {
        listOf("推荐一本书", "怎么写好读书笔记", "帮我规划阅读时间")
    }
}
