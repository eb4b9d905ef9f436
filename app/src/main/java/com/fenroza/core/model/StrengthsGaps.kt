/*
 * Serializable lists of strengths, gaps and suggestions. The gapsSource field is read from and
 * written to the key gaps_source, and any missing field decodes as empty.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StrengthsGaps(
    val strengths: List<String> = emptyList(),
    val gaps: List<String> = emptyList(),
    @SerialName("gaps_source") val gapsSource: String = "",
    val suggestions: List<String> = emptyList(),
)
