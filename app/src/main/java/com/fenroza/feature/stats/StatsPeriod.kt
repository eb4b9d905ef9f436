/*
 * Three reading-stat periods, each carrying a fixed Chinese label string.
 */
package com.fenroza.feature.stats

/**
 * 阅读统计的时间周期。
 */
enum class StatsPeriod(val label: String) {
    WEEKLY("本周"),
    MONTHLY("本月"),
    YEARLY("年度"),
}
