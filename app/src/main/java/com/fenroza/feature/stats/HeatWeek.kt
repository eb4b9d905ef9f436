package com.fenroza.feature.stats

/**
 * 热力图中的一周格子。
 */
data class HeatWeek(val days: List<HeatDay>)
