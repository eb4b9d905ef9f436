/*
 * One-off book detail events: a toast message, or leaving after the book was taken off the shelf.
 */
package com.fenroza.feature.detail

sealed interface BookDetailEffect {
    data class ShowToast(val message: String) : BookDetailEffect
    data object RemovedFromShelf : BookDetailEffect
}
