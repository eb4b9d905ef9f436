/*
 * One-off search events: a toast message or opening a book.
 */
package com.fenroza.feature.search

sealed interface SearchEffect {
    data class ShowToast(val message: String) : SearchEffect
    data class NavigateToBook(val bookId: Long) : SearchEffect
}
