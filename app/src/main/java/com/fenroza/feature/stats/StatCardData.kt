/*
 * Four display strings for one stats card.
 */
package com.fenroza.feature.stats

internal data class StatCardData(
    val label: String,
    val valueText: String,
    val unitText: String,
    val subText: String,
)
