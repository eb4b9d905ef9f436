/*
 * Holds the portrait screen's display state, with derived getters that pick the habit out of the
 * portrait and decide how much of the timeline to show.
 */
package com.fenroza.feature.portrait

import com.fenroza.core.model.GrowthTimelineItem
import com.fenroza.core.model.HabitFeature
import com.fenroza.core.model.PortraitData

data class PortraitUiState(
    val isLoading: Boolean = true,
    val isGenerating: Boolean = false,
    val portrait: PortraitData? = null,
    val topics: List<WeightItem> = emptyList(),
    val emotions: List<WeightItem> = emptyList(),
    val timeline: List<GrowthTimelineItem> = emptyList(),
    val timelineExpanded: Boolean = false,
    val notGenerated: Boolean = false,
) {
    val habit: HabitFeature? get() = portrait?.habitFeature

    /**
     * When collapsed, only the first entry shows; an empty timeline stays empty.
     */
    val visibleTimeline: List<GrowthTimelineItem>
        get() = if (timelineExpanded) timeline else timeline.take(1)

    val canToggleTimeline: Boolean
        get() = timeline.size > 1
}
