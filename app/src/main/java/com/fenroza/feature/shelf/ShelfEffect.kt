/*
 * One-off effects of the shelf screen: a toast message.
 */
package com.fenroza.feature.shelf

sealed interface ShelfEffect {
    data class ShowToast(val message: String) : ShelfEffect
}
