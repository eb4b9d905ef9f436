/*
 * Serializable token pair plus user; fields absent from the JSON fall back to defaults.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthTokens(
    val token: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
    val user: User = User()
)
