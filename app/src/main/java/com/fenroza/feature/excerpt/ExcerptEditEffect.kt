/*
 * One-off events of the excerpt editor: a toast message, the excerpt saved, or the excerpt to edit
 * failing to load.
 */
package com.fenroza.feature.excerpt

sealed interface ExcerptEditEffect {
    data object Saved : ExcerptEditEffect
    data class ShowToast(val message: String) : ExcerptEditEffect
    data object LoadFailed : ExcerptEditEffect
}
