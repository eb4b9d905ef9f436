/*
 * Restores the stored session once at cold start and exposes the result as a StateFlow. The state
 * starts as Loading, switches to Ready once restore finishes, and then follows every later login
 * change.
 */
package com.fenroza.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.SessionRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 冷启动时还原会话，再挂载 [FenroZaNavHost]。
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    private val session: SessionRepository,
) : ViewModel() {

    sealed interface SessionState {
        data object Loading : SessionState
        data class Ready(val isLoggedIn: Boolean) : SessionState
    }

    private val _sessionState = MutableStateFlow<SessionState>(SessionState.Loading)
    val sessionState: StateFlow<SessionState> = _sessionState.asStateFlow()

    init {
        viewModelScope.launch {
            session.restore()
            // Ready is set from isLoggedIn() before collecting, so the UI leaves Loading even if
            // the flow has not emitted yet. The collect that follows keeps running in
            // viewModelScope until the ViewModel is cleared or the flow completes.
            _sessionState.value = SessionState.Ready(session.isLoggedIn())
            // 持续订阅登录状态变化
            session.isLoggedInFlow().collect { loggedIn ->
                _sessionState.value = SessionState.Ready(loggedIn)
            }
        }
    }
}
