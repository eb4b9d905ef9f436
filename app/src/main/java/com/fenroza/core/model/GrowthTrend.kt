/*
 * Serializable wrapper for growth timeline items; a missing timeline deserializes as empty.
 */
package com.fenroza.core.model

import kotlinx.serialization.Serializable

@Serializable
data class GrowthTrend(
    val timeline: List<GrowthTimelineItem> = emptyList(),
)
