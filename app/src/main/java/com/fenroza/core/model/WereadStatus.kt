/*
 * Serializable binding flag with an optional nickname, which stays null when its key is absent.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WereadStatus(
    val bound: Boolean = false,
    val nickname: String? = null,
)
