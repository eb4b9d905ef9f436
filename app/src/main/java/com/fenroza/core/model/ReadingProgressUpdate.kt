/*
 * Serializable reading-position record; chapter fields use snake_case JSON keys, and every field
 * has a default, so JSON without a key still decodes.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadingProgressUpdate(
    val cfi: String? = null,
    val percentage: Double = 0.0,
    @SerialName("chapter_title") val chapterTitle: String = "",
    @SerialName("chapter_index") val chapterIndex: Int? = null,
    @SerialName("char_offset") val charOffset: Int? = null,
)
