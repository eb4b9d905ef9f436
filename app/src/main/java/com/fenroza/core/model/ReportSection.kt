/*
 * Holds one report section; every field defaults to empty except titleLevel, which defaults to 2.
 */
package com.fenroza.core.model

data class ReportSection(
    val tag: String = "",
    val title: String = "",
    val titleLevel: Int = 2,
    val cells: List<ReportCell> = emptyList(),
    val overview: String = "",
    val notes: List<ReportNote> = emptyList(),
)
