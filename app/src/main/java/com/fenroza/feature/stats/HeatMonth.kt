package com.fenroza.feature.stats

/**
 * 月份标签及其所在的列。
 */
data class HeatMonth(val label: String, val columnIndex: Int)
