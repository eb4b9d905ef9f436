/*
 * Groups habit metrics, integer counts and text levels, into one immutable value that
 * kotlinx.serialization maps to snake_case keys.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key gives 0 for counts and an empty
 * string for text instead of failing; for example, input holding only excerpt_count 3 gives
 * excerptCount 3 and defaults elsewhere.
 */
@Serializable
data class HabitFeature(
    @SerialName("excerpt_count") val excerptCount: Int = 0,
    @SerialName("conversation_count") val conversationCount: Int = 0,
    @SerialName("read_record_count") val readRecordCount: Int = 0,
    @SerialName("total_read_minutes") val totalReadMinutes: Int = 0,
    @SerialName("total_read_pages") val totalReadPages: Int = 0,
    @SerialName("excerpt_frequency") val excerptFrequency: String = "",
    @SerialName("dialogue_frequency") val dialogueFrequency: String = "",
    @SerialName("thought_count") val thoughtCount: Int = 0,
    @SerialName("highlight_count") val highlightCount: Int = 0,
    @SerialName("reflection_depth") val reflectionDepth: String = "",
    @SerialName("reading_persistence") val readingPersistence: String = "",
    @SerialName("preferred_depth") val preferredDepth: String = ""
)
