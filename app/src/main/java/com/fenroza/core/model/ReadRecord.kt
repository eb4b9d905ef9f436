/*
 * Holds one serializable reading session, mapping snake_case JSON keys to camelCase fields, and
 * derives the current reading streak from per-day trend durations.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReadRecord(
    val id: Long = 0,
    @SerialName("user_book_id") val userBookId: Long = 0,
    @SerialName("start_time") val startTime: String? = null,
    @SerialName("end_time") val endTime: String? = null,
    @SerialName("read_pages") val readPages: Int? = null,
    val duration: Int = 0,
    val book: Book? = null,
)

/** 从 trend 推算连续阅读天数：从今天(或昨天)往回数，连续有阅读的天数 */
fun computeReadStreak(trend: List<TrendDay>): Int {
    if (trend.isEmpty()) return 0
    // trend 最后一天是今天
    var i = trend.lastIndex
    // 今天可能还没读，跳过今天往前数
    if (trend[i].duration <= 0) i--
    var streak = 0
    /**
     * Example: durations [3,0,5,0] skip today's zero, count index 2, then stop at index 1, giving
     * 1.
     */
    while (i >= 0 && trend[i].duration > 0) { streak++; i-- }
    return streak
}
