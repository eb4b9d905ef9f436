/*
 * Holds one chat message for kotlinx serialization; each field has a default, so absent JSON keys
 * still decode.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * createTime is read from the "create_time" key and stays null when it is missing.
 */
@Serializable
data class ChatMessage(
    val id: Long = 0,
    val role: String = "assistant",
    val content: String = "",
    @SerialName("create_time") val createTime: String? = null,
)
