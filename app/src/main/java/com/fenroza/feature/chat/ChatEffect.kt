/*
 * One-off chat screen events; only toasts for now.
 */
package com.fenroza.feature.chat

sealed interface ChatEffect {
    data class ShowToast(val message: String) : ChatEffect
}
