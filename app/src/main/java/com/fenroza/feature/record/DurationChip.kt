/*
 * Pairs a duration in minutes with its display label.
 */
package com.fenroza.feature.record

data class DurationChip(val minutes: Int, val label: String)
