/*
 * One-off effects of the discover screen: a toast message.
 */
package com.fenroza.feature.discover

sealed interface DiscoverEffect {
    data class ShowToast(val message: String) : DiscoverEffect
}
