/*
 * One-off events of the reader: a toast message.
 */
package com.fenroza.feature.reader

sealed interface ReaderEffect {
    data class ShowToast(val message: String) : ReaderEffect
}
