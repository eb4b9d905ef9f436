/*
 * Holds reading totals decoded from snake_case JSON keys, with getters that turn each missing
 * value into zero.
 */
package com.fenroza.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a payload lacking any key still decodes.
 */
@Serializable
data class DurationStats(
    @SerialName("total_duration") val totalDuration: Int? = null,
    @SerialName("total_pages") val totalPages: Int? = null,
    @SerialName("books_done") val booksDone: Int? = null,
    @SerialName("books_reading") val booksReading: Int? = null,
    @SerialName("active_days") val activeDays: Int? = null,
    @SerialName("weread_duration") val wereadDuration: Int? = null,
    @SerialName("year_read_count") val yearReadCount: Int? = null,
    @SerialName("year_read_target") val yearReadTarget: Int? = null
) {
    /**
     * A null and a zero total read the same through these getters.
     */
    val durationMinutes: Int get() = totalDuration ?: 0
    /**
     * Dividing by 60.0 keeps fractions: 90 gives 1.5, not 1.
     */
    val durationHours: Double get() = durationMinutes / 60.0
    val wereadMinutes: Int get() = wereadDuration ?: 0
    val pages: Int get() = totalPages ?: 0
    val done: Int get() = booksDone ?: 0
    val reading: Int get() = booksReading ?: 0
    val yearCount: Int get() = yearReadCount ?: 0
    val yearTarget: Int get() = yearReadTarget ?: 0
}
