package com.fenroza.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import com.fenroza.core.data.HomeRepository
import com.fenroza.core.data.SessionRepository
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.ReadStatus
import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.computeReadStreak
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Home 页状态与一次性副作用。 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    private val home: HomeRepository,
    private val session: SessionRepository,
) : ViewModel() {

    /**
     * The single source of screen state; every writer goes through update with copy, so the
     * coroutines launched below each change only their own fields without overwriting each
     * other's.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Buffered channel for one-shot toasts; trySend never suspends, so the load never blocks on a
     * slow collector, and receiveAsFlow hands each effect to only one collector.
     */
    private val _effects = Channel<HomeEffect>(Channel.BUFFERED)
    val effects: Flow<HomeEffect> = _effects.receiveAsFlow()

    /**
     * Makes the first refreshOnEnter call a no-op, because init has already started a load.
     */
    private var enteredOnce = false
    private var loadJob: Job? = null

    init {
        refresh()
    }

    fun refresh() = refresh(silent = false)

    private fun refresh(silent: Boolean) {
        // Cancels an older load so its results cannot overwrite newer ones; the helper loads are
        // launched on viewModelScope rather than inside this job, so they are not cancelled with
        // it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // A silent refresh keeps the current content on screen with no spinner; isLoading is
            // cleared only in the shelf branch, on both success and failure.
            if (!silent) _uiState.update { it.copy(isLoading = true) }

            // The two requests run one after the other, and neither result is applied until both
            // have returned.
            val statsResult = home.stats()
            val shelfResult = home.recentShelf()

            statsResult
                .onSuccess { stats -> _uiState.update { it.copy(stats = stats) } }
                .onFailure { e -> if (!silent) _effects.trySend(HomeEffect.ShowToast(e.toMessage("加载失败"))) }

            // Splits the shelf by status; an item with any other status lands in none of the three
            // lists.
            shelfResult
                .onSuccess { page ->
                    val reading = page.list.filter { it.status == ReadStatus.READING }
                    val want = page.list.filter { it.status == ReadStatus.WANT }
                    val done = page.list.filter { it.status == ReadStatus.DONE }
                    _uiState.update {
                        it.copy(isLoading = false, readingList = reading, wantList = want, doneList = done)
                    }
                    // Hero numbers follow the first reading item; with no reading items, the
                    // previous hero values stay.
                    reading.firstOrNull()?.let { loadHeroStats(it) }
                }
                .onFailure { e ->
                    _uiState.update { it.copy(isLoading = false) }
                    if (!silent) _effects.trySend(HomeEffect.ShowToast(e.toMessage("加载失败")))
                }

            // These three loads run even if stats or shelf failed, and their own failures are
            // silently ignored.
            loadStreak()
            loadReportBadge()
            loadUser()
        }
    }

    /** 首次进入不刷新（init 已加载），之后每次进入时静默刷新；正在加载时跳过。 */
    fun refreshOnEnter() {
        if (!enteredOnce) { enteredOnce = true; return }
        if (_uiState.value.isLoading) return
        refresh(silent = true)
    }

    private fun loadHeroStats(item: ShelfItem) {
        viewModelScope.launch {
            // Minutes are keyed by the shelf item id and excerpts by the book id; each falls back
            // to 0 on failure.
            val minutes = home.bookMinutes(item.id).getOrDefault(0)
            val excerpts = home.excerptCount(item.bookId).getOrDefault(0)
            _uiState.update { it.copy(heroMinutes = minutes, heroExcerptCount = excerpts) }
        }
    }

    private fun loadStreak() {
        viewModelScope.launch {
            // On failure the previous streak value is kept.
            home.trend(60).getOrNull()?.let { days ->
                _uiState.update { it.copy(streak = computeReadStreak(days)) }
            }
        }
    }

    private fun loadReportBadge() {
        viewModelScope.launch {
            home.unreadReportCount().getOrNull()?.let { count ->
                _uiState.update { it.copy(reportUnread = count) }
            }
        }
    }

    private fun loadUser() {
        viewModelScope.launch {
            session.me().getOrNull()?.let { user -> _uiState.update { it.copy(user = user) } }
            // Runs after me() returns, even if that call failed.
            _uiState.update { it.copy(isDemoMode = !session.isLoggedIn()) }
        }
    }
}

/**
 * Unauthorized and Network errors get fixed texts; any other error shows its own message, or the
 * fallback when that message is blank or null.
 */
private fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.ifBlank { fallback } ?: fallback
}
