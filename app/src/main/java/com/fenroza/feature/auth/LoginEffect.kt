/*
 * One-off sign-in events and their collector: toasts go to onToast, navigation to onLoggedIn.
 */
package com.fenroza.feature.auth

sealed interface LoginEffect {
    data class ShowToast(val message: String) : LoginEffect
    data object NavigateToHome : LoginEffect
}

suspend fun LoginViewModel.collectLoginEvents(onLoggedIn: () -> Unit, onToast: (String) -> Unit) {
    effects.collect { effect ->
        when (effect) {
            is LoginEffect.ShowToast -> onToast(effect.message)
            LoginEffect.NavigateToHome -> onLoggedIn()
        }
    }
}
