/*
 * One-off portrait screen events; only toasts for now.
 */
package com.fenroza.feature.portrait

sealed interface PortraitEffect {
    data class ShowToast(val message: String) : PortraitEffect
}
