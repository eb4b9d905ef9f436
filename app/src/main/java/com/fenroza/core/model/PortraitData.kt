package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 阅读画像
 */
@Serializable
data class PortraitData(
    @SerialName("portrait_summary") val portraitSummary: String = "",
    @SerialName("reader_type") val readerType: String = "",
    @SerialName("topic_weight") val topicWeight: Map<String, Double> = emptyMap(),
    @SerialName("emotion_tags") val emotionTags: Map<String, Double> = emptyMap(),
    @SerialName("think_style") val thinkStyle: String = "",
    @SerialName("think_focus") val thinkFocus: List<String> = emptyList(),
    @SerialName("cognitive_gaps") val cognitiveGaps: List<String> = emptyList(),
    @SerialName("habit_feature") val habitFeature: HabitFeature = HabitFeature(),
    @SerialName("growth_trend") val growthTrend: GrowthTrend = GrowthTrend(),
    @SerialName("top_domains") val topDomains: List<String> = emptyList(),
    @SerialName("top_confusions") val topConfusions: List<String> = emptyList(),
    val version: Int = 0,
    @SerialName("change_note") val changeNote: List<String> = emptyList(),
    @SerialName("last_trigger") val lastTrigger: String = "",
    @SerialName("update_time") val updateTime: String = ""
)
