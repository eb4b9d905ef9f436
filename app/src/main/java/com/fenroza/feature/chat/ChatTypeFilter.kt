/*
 * Chat type choices whose keys match ChatUiState.chatType; ALL uses an empty key.
 */
package com.fenroza.feature.chat

enum class ChatTypeFilter(val key: String, val label: String) {
    ALL("", "全部"),
    GLOBAL("global", "通用"),
    BOOK("book", "伴读"),
    EXCERPT("excerpt", "书摘"),
}
