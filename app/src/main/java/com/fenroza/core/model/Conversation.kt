/*
 * Holds one chat conversation decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties and giving every field a default so partial payloads still decode.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults below, so chatType falls back to "global" and bookId, excerptId
 * and the timestamps stay null.
 */
@Serializable
data class Conversation(
    val id: Long = 0,
    val title: String = "",
    @SerialName("chat_type") val chatType: String = "global",
    @SerialName("book_id") val bookId: Long? = null,
    @SerialName("excerpt_id") val excerptId: Long? = null,
    @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null,
    @SerialName("message_count") val messageCount: Int? = null,
    val status: String? = null,
    val messages: List<ChatMessage> = emptyList()
)
