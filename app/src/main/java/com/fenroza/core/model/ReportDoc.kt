/*
 * Immutable report model holding a hero header, ordered sections, footer lines and an ok flag.
 */
package com.fenroza.core.model

/**
 * Every field has a default, so ReportDoc() yields an empty report with ok false.
 */
data class ReportDoc(
    val hero: ReportHero = ReportHero(),
    val sections: List<ReportSection> = emptyList(),
    val footer: List<String> = emptyList(),
    val ok: Boolean = false
)
