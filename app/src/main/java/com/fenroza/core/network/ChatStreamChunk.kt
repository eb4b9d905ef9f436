/*
 * Holds one piece of a streamed chat reply, decoded with kotlinx.serialization.
 */
package com.fenroza.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from a chunk decode to those values.
 */
@Serializable
data class ChatStreamChunk(
    val role: String = "assistant",
    val content: String = "",
    val done: Boolean = false,
    val reasoning: Boolean = false,
    @SerialName("reasoning_end") val reasoningEnd: Boolean = false,
    val error: Boolean = false,
)
