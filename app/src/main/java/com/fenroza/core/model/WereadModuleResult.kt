/*
 * Serializable result holding a success flag, counts and an error text; absent keys decode to
 * false, zero or an empty string.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WereadModuleResult(
    val ok: Boolean = false,
    val count: Int = 0,
    val skipped: Int = 0,
    @SerialName("highlight_count") val highlightCount: Int = 0,
    @SerialName("excerpt_count") val excerptCount: Int = 0,
    val error: String = "",
)
