/*
 * One-off results of the record editor: a toast message, or the signal that the record was saved.
 */
package com.fenroza.feature.record

sealed interface RecordEditEffect {
    data class ShowToast(val message: String) : RecordEditEffect
    data object Saved : RecordEditEffect
}
