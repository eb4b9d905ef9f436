/*
 * One-off chat history events; only toasts for now.
 */
package com.fenroza.feature.chat

sealed interface ChatHistoryEffect {
    data class ShowToast(val message: String) : ChatHistoryEffect
}
