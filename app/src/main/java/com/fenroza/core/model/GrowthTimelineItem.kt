/*
 * Holds one growth timeline entry for kotlinx.serialization; every property has a default, so
 * absent keys decode to empty strings, zero or empty lists.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only triggerLabel and readerType use snake_case JSON keys.
 */
@Serializable
data class GrowthTimelineItem(
    val date: String = "",
    val version: Int = 0,
    val trigger: String = "",
    @SerialName("trigger_label") val triggerLabel: String = "",
    val label: String = "",
    val changes: List<String> = emptyList(),
    val fields: List<String> = emptyList(),
    @SerialName("reader_type") val readerType: String = "",
    val summary: String = ""
)
