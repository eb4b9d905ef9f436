/*
 * Loads reading statistics for a stats tab and exposes them as one immutable StatsUiState in a
 * StateFlow. reload fetches the weekly, monthly and yearly summaries concurrently, then starts
 * separate coroutines for the reading heatmap, the excerpt heatmap and the recent records. Each
 * heatmap's daily values are laid out into Monday-first week columns with 0..4 levels, month
 * labels and an active-day count. refreshOnEnter and onHeatCellClick let the screen trigger silent
 * refreshes and show a per-day summary.
 */
package com.fenroza.feature.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.fenroza.core.data.StatsRepository
import java.time.LocalDate
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class StatsViewModel @Inject constructor(
    private val repository: StatsRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(StatsUiState())
    val uiState: StateFlow<StatsUiState> = _uiState.asStateFlow()

    /**
     * The buffered channel holds effects until collected, and receiveAsFlow delivers each effect
     * to only one collector.
     */
    private val _effects = Channel<StatsEffect>(Channel.BUFFERED)
    val effects: Flow<StatsEffect> = _effects.receiveAsFlow()

    /** 进入 Tab 是否已触发过首屏加载，用于区分「首次进入 / 返回重入」 */
    private var enteredOnce = false
    /**
     * Kept so that a new reload cancels the one still in progress.
     */
    private var loadJob: Job? = null

    init {
        reload()
    }

    fun onPeriodChange(period: StatsPeriod) {
        // Only the period changes here; the data for all three periods is already held, so nothing
        // is reloaded.
        _uiState.update { it.copy(period = period) }
    }

    fun reload() = reload(silent = false)

    /** 并发拉取三周期 + 热力图 + 最近记录，单项失败不影响整体。 */
    private fun reload(silent: Boolean) {
        // Cancelling loadJob stops only the summary fetches; the heatmap and record loads run in
        // their own viewModelScope coroutines.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // 全局加载态仅在非静默刷新时点亮；返回重入走静默刷新
            if (!silent) _uiState.update { it.copy(isLoading = true) }
            // A failed fetch becomes null and is still written below, replacing any earlier value
            // for that period.
            val weeklyDef = async { repository.weekly().getOrNull() }
            val monthlyDef = async { repository.monthly().getOrNull() }
            val yearlyDef = async { repository.yearly().getOrNull() }

            val weekly = weeklyDef.await()
            val monthly = monthlyDef.await()
            val yearly = yearlyDef.await()
            _uiState.update { state ->
                state.copy(
                    weekly = weekly,
                    monthly = monthly,
                    yearly = yearly,
                )
            }

            // Each of these calls only launches a coroutine, so isLoading is cleared once they
            // have started, not when they finish.
            loadReadingHeatmap()
            loadExcerptHeatmap()
            loadRecentRecords()
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    /** 每次进入 Tab 调用；非首次进入且未在加载时静默刷新。 */
    fun refreshOnEnter() {
        if (!enteredOnce) {
            enteredOnce = true // 首次进入由 init 的 reload() 处理
            return
        }
        // The first call is consumed by the enteredOnce check, because init has already started
        // the first load.
        if (_uiState.value.isLoading) return
        reload(silent = true)
    }

    /** 阅读热力图：近 365 天，按阅读时长分 5 档。 */
    private fun loadReadingHeatmap() {
        viewModelScope.launch {
            val days = repository.readingTrend(365).getOrNull() ?: return@launch
            val dates = days.map { it.date }
            val values = days.map { it.duration }
            // Levels are absolute minute bands; for example, 45 minutes falls below 60 and gets
            // level 2.
            val weeks = buildHeatWeeks(dates, values) { minutes ->
                when {
                    minutes <= 0 -> 0
                    minutes < 30 -> 1
                    minutes < 60 -> 2
                    minutes < 120 -> 3
                    else -> 4
                }
            }
            _uiState.update {
                it.copy(
                    readingWeeks = weeks,
                    readingMonths = buildHeatMonths(weeks),
                    readingActiveDays = countActive(weeks),
                )
            }
        }
    }

    /** 摘抄热力图：近 365 天，按当天摘抄数分 5 档。 */
    private fun loadExcerptHeatmap() {
        viewModelScope.launch {
            val trend = repository.excerptTrend(365).getOrNull() ?: return@launch
            val dates = trend.days.map { it.date }
            val values = trend.days.map { it.count }
            // Levels are relative to the busiest day; with max 8, a count of 5 gives 0.625 and
            // level 3, and a count of 2 gives exactly 0.25 and level 1.
            val max = values.maxOrNull() ?: 0
            val weeks = buildHeatWeeks(dates, values) { count ->
                when {
                    count <= 0 -> 0
                    // coerceAtLeast(1) keeps the divisor non-zero, but a max of 0 means every
                    // count already matched the first branch.
                    count / max.coerceAtLeast(1).toDouble() > 0.75 -> 4
                    count / max.coerceAtLeast(1).toDouble() > 0.5 -> 3
                    count / max.coerceAtLeast(1).toDouble() > 0.25 -> 2
                    else -> 1
                }
            }
            _uiState.update {
                it.copy(
                    excerptWeeks = weeks,
                    excerptMonths = buildHeatMonths(weeks),
                    excerptActiveDays = countActive(weeks),
                    noteTotal = trend.noteTotal,
                    highlightTotal = trend.highlightTotal,
                )
            }
        }
    }

    private fun loadRecentRecords() {
        viewModelScope.launch {
            val records = repository.recentRecords(5).getOrNull() ?: return@launch
            _uiState.update { it.copy(recentRecords = records) }
        }
    }

    /** 点击热力格：更新对应热力图的摘要文案。 */
    fun onHeatCellClick(day: HeatDay, isExcerpt: Boolean) {
        // Padding cells and cells without a date do not change the summary.
        if (day.blank || day.date.isBlank()) return
        val summary = if (day.value > 0) {
            if (isExcerpt) "${day.date} · ${day.value} 条摘抄" else "${day.date} · ${formatMinutes(day.value)}"
        } else {
            "${day.date} · 无记录"
        }
        _uiState.update {
            if (isExcerpt) it.copy(excerptDayDetail = summary) else it.copy(readingDayDetail = summary)
        }
    }

    private companion object {
        /**
         * 将 [dates]（升序）与对应 [values] 排布为按周列数据：每周 7 格、周一为起点，
         * 首周前/末周后用空白格补齐。[levelOf] 把数值映射为 0..4 档。
         */
        fun buildHeatWeeks(
            dates: List<String>,
            values: List<Int>,
            levelOf: (Int) -> Int,
        ): List<HeatWeek> {
            // Each date takes the next cell whatever its gap from the previous date, so missing
            // days are not shown as blanks.
            if (dates.isEmpty()) return emptyList()
            val weeks = mutableListOf<HeatWeek>()
            var week = mutableListOf<HeatDay>()

            fun flush() {
                // Pads the last, short week with trailing blanks, then copies it, so the next week
                // starts from a new list.
                while (week.size < 7) week += HeatDay(blank = true)
                weeks += HeatWeek(week.toList())
                week = mutableListOf()
            }

            // 首周按首个日期的星期几补空白格（周一起，空 = 0）
            runCatching { LocalDate.parse(dates.first()).dayOfWeek.value - 1 }
                .getOrDefault(0)
                .also { lead ->
                    repeat(lead) { week += HeatDay(blank = true) }
                }

            // For example, if the first date is a Wednesday, 2 leading blanks are added; with 10
            // dates, week one holds 5 dates and week two holds 5 dates plus 2 trailing blanks. An
            // unparseable first date gets no leading blanks.
            dates.forEachIndexed { i, date ->
                val v = values.getOrElse(i) { 0 }
                week += HeatDay(date = date, level = levelOf(v), blank = false, value = v)
                if (week.size == 7) flush()
            }
            if (week.isNotEmpty()) flush()
            return weeks
        }

        /** 取每个月首次出现的周索引标注月份。 */
        fun buildHeatMonths(weeks: List<HeatWeek>): List<HeatMonth> {
            val months = mutableListOf<HeatMonth>()
            var lastMonth = -1
            weeks.forEachIndexed { index, week ->
                val month = week.days.firstNotNullOfOrNull {
                    // Reads the month from characters 5..7, which assumes dates shaped like
                    // yyyy-MM-dd; a week with no such date gets no label.
                    if (it.blank || it.date.length < 7) null else it.date.substring(5, 7).toIntOrNull()
                } ?: return@forEachIndexed
                // A label is added only when the month differs from the last labelled week, so
                // each month is tagged at its first week.
                if (month != lastMonth) {
                    months += HeatMonth("${month}月", index)
                    lastMonth = month
                }
            }
            return months
        }

        /** 统计非空白且数值大于 0 的天数。 */
        fun countActive(weeks: List<HeatWeek>): Int =
            weeks.sumOf { w -> w.days.count { d -> !d.blank && d.value > 0 } }

        /**
         * For example, 45 gives "45 分钟", 120 gives "2 小时" and 135 gives "2 小时 15 分".
         */
        fun formatMinutes(minutes: Int): String = when {
            minutes < 60 -> "$minutes 分钟"
            minutes % 60 == 0 -> "${minutes / 60} 小时"
            else -> "${minutes / 60} 小时 ${minutes % 60} 分"
        }
    }
}
