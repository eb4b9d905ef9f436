/*
 * Four display strings for one stats card, private to this file.
 */
package com.fenroza.feature.stats

private data class StatCardData(
    val label: String,
    val valueText: String,
    val unitText: String,
    val subText: String,
)
