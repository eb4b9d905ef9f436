/*
 * Each mode carries a user-facing label string alongside its name.
 */
package com.fenroza.feature.search

/**
 * The three sources the Search screen can draw a book from.
 */
enum class SearchMode(val label: String) {
    KEYWORD("关键词"),
    ISBN("ISBN"),
    MANUAL("手动录入"),
}
