package com.fenroza.feature.portrait

/** 带权重值的条目 */
data class WeightItem(
    val name: String,
    val value: Double
)
