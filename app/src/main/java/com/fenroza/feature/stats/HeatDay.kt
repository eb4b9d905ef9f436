package com.fenroza.feature.stats

/**
 * 热力图中的一个格子。
 *
 * level：格子的深浅等级。
 * blank=true 表示占位用的空白格子。
 * value：该日对应的数值。
 */
data class HeatDay(
    val date: String = "",
    val level: Int = 0,
    val blank: Boolean = false,
    val value: Int = 0,
)
