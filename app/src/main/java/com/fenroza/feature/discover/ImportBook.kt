/*
 * One imported book: its name, author and extracts, all defaulting to empty.
 */
package com.fenroza.feature.discover

data class ImportBook(
    val bookName: String = "",
    val author: String = "",
    val extracts: List<ImportExtract> = emptyList(),
)
