/*
 * One imported extract's original text and comment, both defaulting to empty strings.
 */
package com.fenroza.feature.discover

data class ImportExtract(
    val originalText: String = "",
    val comment: String = "",
)
