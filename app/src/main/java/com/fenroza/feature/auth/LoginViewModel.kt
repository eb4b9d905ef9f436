/*
 * Drives a sign-in screen that offers password login, code login, registration and password reset
 * through a SessionRepository. Input handlers copy typed values into an immutable LoginUiState
 * held in a StateFlow. sendCode, sendResetCode and submit check that state, then launch coroutines
 * in viewModelScope that call the repository and fold each Result back into the state. One-off
 * events such as toasts and navigation go through a buffered Channel exposed as a Flow. A
 * successful code request starts a 60-second countdown job, which is replaced when restarted and
 * cancelled when the ViewModel is cleared.
 */
package com.fenroza.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.SessionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val session: SessionRepository,
) : ViewModel() {

    /**
     * The server field starts as the repository's current server, so submit switches servers only
     * after the user edits it.
     */
    private val _uiState = MutableStateFlow(LoginUiState(serverBase = session.currentServer()))
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED lets trySend succeed while no collector is attached, and receiveAsFlow delivers
     * each effect to only one collector.
     */
    private val _effects = Channel<LoginEffect>(Channel.BUFFERED)
    val effects: Flow<LoginEffect> = _effects.receiveAsFlow()

    /**
     * Keeps the running countdown so that a new send replaces the old timer instead of stacking a
     * second one.
     */
    private var countdownJob: Job? = null

    /**
     * Every field edit except the server clears the message, so an old error disappears as soon as
     * the user types.
     */
    fun onModeChange(mode: LoginMode) = _uiState.update { it.copy(mode = mode, message = "") }
    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value, message = "") }
    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value, message = "") }
    fun onCodeChange(value: String) = _uiState.update { it.copy(code = value, message = "") }
    fun onNicknameChange(value: String) = _uiState.update { it.copy(nickname = value, message = "") }
    fun onServerChange(value: String) = _uiState.update { it.copy(serverBase = value) }

    fun sendCode() {
        val state = _uiState.value
        if (state.email.isBlank()) {
            _uiState.update { it.copy(message = "请输入邮箱") }
            return
        }
        // canSendCode is a LoginUiState property, and when it is false the call returns without
        // setting any message.
        if (!state.canSendCode) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, message = "") }
            // The code is sent by the edited server, as submit() talks to it
            if (state.serverBase.trim() != session.currentServer()) session.updateServer(state.serverBase.trim())
            // Uses the snapshot taken before launch, so text typed during the request is not sent.
            val result = session.sendCode(state.email.trim())
            // isSending is cleared before the Result is handled, so it resets on both success and
            // failure.
            _uiState.update { it.copy(isSending = false) }
            result
                .onSuccess {
                    _effects.trySend(LoginEffect.ShowToast("验证码已发送，请查收邮箱"))
                    startCountdown()
                }
                .onFailure { error -> _uiState.update { it.copy(message = error.toMessage("验证码发送失败")) } }
        }
    }

    fun sendResetCode() {
        val state = _uiState.value
        if (state.email.isBlank()) {
            _uiState.update { it.copy(message = "请输入注册时的邮箱") }
            return
        }
        if (!state.canSendCode) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, message = "") }
            // The code is sent by the edited server, as submit() talks to it
            if (state.serverBase.trim() != session.currentServer()) session.updateServer(state.serverBase.trim())
            val result = session.sendResetCode(state.email.trim())
            _uiState.update { it.copy(isSending = false) }
            result
                .onSuccess {
                    _effects.trySend(LoginEffect.ShowToast("重置验证码已发送，请查收邮箱"))
                    startCountdown()
                }
                .onFailure { error -> _uiState.update { it.copy(message = error.toMessage("验证码发送失败")) } }
        }
    }

    fun submit() {
        val state = _uiState.value
        if (state.isSubmitting) return
        val error = state.validate()
        if (error != null) {
            _uiState.update { it.copy(message = error) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isSubmitting = true, message = "") }
            // Switch to the edited server before talking to it
            if (state.serverBase.trim() != session.currentServer()) {
                session.updateServer(state.serverBase.trim())
            }
            val remoteResult = when (state.mode) {
                LoginMode.PASSWORD -> session.login(state.email.trim(), state.password)
                LoginMode.CODE -> session.loginWithCode(state.email.trim(), state.code.trim())
                LoginMode.REGISTER -> session.registerWithCode(
                    state.email.trim(),
                    state.code.trim(),
                    state.password,
                    state.nickname.trim(),
                )
                // RESET goes through resetPassword, which reads the live state rather than the
                // snapshot.
                LoginMode.RESET -> resetPassword()
            }
            _uiState.update { it.copy(isSubmitting = false) }

            remoteResult
                .onSuccess {
                    // After a reset succeeds, the screen returns to PASSWORD mode and clears the
                    // password and code but keeps the email for the next login.
                    if (state.mode == LoginMode.RESET) {
                        _effects.trySend(LoginEffect.ShowToast("密码已重置，请使用新密码登录"))
                        _uiState.update { it.copy(mode = LoginMode.PASSWORD, password = "", code = "") }
                    } else {
                        _effects.trySend(
                            LoginEffect.ShowToast(if (state.mode == LoginMode.REGISTER) "注册成功，欢迎加入墨读" else "登录成功")
                        )
                        // The toast is sent before navigation, so a collector receives them in
                        // that order.
                        _effects.trySend(LoginEffect.NavigateToHome)
                    }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(message = error.toMessage("操作失败，请稍后重试")) }
                }
        }
    }

    private suspend fun resetPassword(): Result<Unit> {
        val state = _uiState.value
        return session.resetPassword(state.email.trim(), state.code.trim(), state.password)
    }

    /**
     * The checks run top to bottom and the first failure returns its message, while null means
     * valid. For example, in REGISTER mode with the email and nickname filled, a 5-character
     * password and a blank code, the password error is reported.
     */
    private fun LoginUiState.validate(): String? =
        when (mode) {
            LoginMode.PASSWORD -> when {
                email.isBlank() -> "请输入邮箱"
                password.length < 6 -> "密码至少 6 位"
                else -> null
            }
            LoginMode.CODE -> when {
                email.isBlank() -> "请输入邮箱"
                code.isBlank() -> "请输入验证码"
                else -> null
            }
            LoginMode.REGISTER -> when {
                email.isBlank() -> "请输入邮箱"
                nickname.isBlank() -> "请输入昵称"
                password.length < 6 -> "密码至少 6 位"
                code.isBlank() -> "请输入验证码"
                else -> null
            }
            LoginMode.RESET -> when {
                email.isBlank() -> "请输入注册时的邮箱"
                code.isBlank() -> "请输入邮箱中的重置验证码"
                password.length < 6 -> "新密码至少 6 位"
                else -> null
            }
        }

    private fun startCountdown() {
        // Without this cancel, two sends within 60 seconds would leave two loops running, and the
        // counter would drop twice per second.
        countdownJob?.cancel()
        _uiState.update { it.copy(countdown = 60) }
        countdownJob = viewModelScope.launch {
            // The loop reads the live state on each tick and stops after about 60 one-second
            // ticks, and coerceAtLeast keeps the counter at zero or above.
            while (_uiState.value.countdown > 0) {
                delay(1000)
                _uiState.update { it.copy(countdown = (it.countdown - 1).coerceAtLeast(0)) }
            }
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }
}
