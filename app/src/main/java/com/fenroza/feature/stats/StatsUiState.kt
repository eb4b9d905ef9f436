/*
 * Holds the stats screen's state: duration stats for each period, reading and excerpt heat data,
 * note and highlight totals, and recent records. The getters work out display values on every read
 * from whichever period is selected.
 */
package com.fenroza.feature.stats

import com.fenroza.core.model.DurationStats
import com.fenroza.core.model.ReadRecord

/**
 * With the defaults, the yearly period is selected and nothing is loaded, so every derived getter
 * returns zero or an empty string.
 */
data class StatsUiState(
    val period: StatsPeriod = StatsPeriod.YEARLY,
    val isLoading: Boolean = false,
    val weekly: DurationStats? = null,
    val monthly: DurationStats? = null,
    val yearly: DurationStats? = null,
    val readingWeeks: List<HeatWeek> = emptyList(),
    val readingMonths: List<HeatMonth> = emptyList(),
    val readingActiveDays: Int = 0,
    val excerptWeeks: List<HeatWeek> = emptyList(),
    val excerptMonths: List<HeatMonth> = emptyList(),
    val excerptActiveDays: Int = 0,
    val noteTotal: Int = 0,
    val highlightTotal: Int = 0,
    val recentRecords: List<ReadRecord> = emptyList(),
    val readingDayDetail: String = "",
    val excerptDayDetail: String = ""
) {
    /**
     * Returns null when the selected period's stats are missing, so the hour text shows 0.0 and
     * the sub-text is empty.
     */
    val current: DurationStats? get() = when (period) {
        StatsPeriod.WEEKLY -> weekly
        StatsPeriod.MONTHLY -> monthly
        StatsPeriod.YEARLY -> yearly
    }
    // One decimal below 10 hours, none from 10 hours up.
    val durationHoursText: String
        get() { val hours = current?.durationHours ?: 0.0; return if (hours >= 10.0) "%.0f".format(hours) else "%.1f".format(hours) }
    /** "含微信 X.X 小时" — WeRead hours included in the total; empty when there are none. */
    val durationSubText: String
        get() { val wereadMinutes = current?.wereadMinutes ?: 0; if (wereadMinutes <= 0) return ""; val hours = wereadMinutes / 60.0; val hoursText = if (hours >= 10.0) "%.0f".format(hours) else "%.1f".format(hours); return "含微信 $hoursText 小时" }
    // Yearly goal progress, taken from the monthly stats.
    val goalPercent: Int get() { val target = monthly?.yearTarget ?: 0; if (target <= 0) return 0; return ((monthly?.yearCount ?: 0) * 100 / target).coerceIn(0, 100) }
    /**
     * Both goal getters return 0 when there is no monthly target. With count 15 and target 12, the
     * remaining count is floored at 0 and the percent is capped at 100. With count 3 and target
     * 12, integer division gives 25 percent.
     */
    val goalRemaining: Int get() { val target = monthly?.yearTarget ?: 0; if (target <= 0) return 0; return (target - (monthly?.yearCount ?: 0)).coerceAtLeast(0) }
}
