/*
 * One-off effects of the home screen: a toast message.
 */
package com.fenroza.feature.home

sealed interface HomeEffect {
    data class ShowToast(val message: String) : HomeEffect
}
