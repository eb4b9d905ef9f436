/*
 * Immutable sign-in form state. The view model writes isSending and message; the screen reads
 * them as isSendingCode and errorText.
 */
package com.fenroza.feature.auth

data class LoginUiState(
    val mode: LoginMode = LoginMode.PASSWORD,
    val email: String = "",
    val password: String = "",
    val code: String = "",
    val nickname: String = "",
    val serverBase: String = "",
    val message: String = "",
    val isSending: Boolean = false,
    val isSubmitting: Boolean = false,
    val countdown: Int = 0,
) {
    /** The reset flow replaces the tab row with its own header. */
    val showTabs: Boolean get() = mode != LoginMode.RESET
    val isSendingCode: Boolean get() = isSending
    val errorText: String get() = message

    /** Same rule as the send button's enabled state. */
    val canSendCode: Boolean get() = countdown <= 0 && !isSending
}
