/*
 * Serializable per-date duration record; the local and weread totals map to snake_case keys, and
 * missing fields default to zero.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrendDay(
    val date: String = "",
    val duration: Int = 0,
    @SerialName("local_duration") val localDuration: Int = 0,
    @SerialName("weread_duration") val wereadDuration: Int = 0
)
