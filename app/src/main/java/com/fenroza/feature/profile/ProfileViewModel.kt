/*
 * Pure private helpers that turn failures and WeRead sync status into user-facing text for the
 * profile screen.
 */
package com.fenroza.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.SessionRepository
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.WereadSyncStatus
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Throwable → 用户提示。业务错误透传服务端文案；网络/未登录给通用文案。
 */
private fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * 微信读书同步说明文案。
 *
 * lastSyncTime 取前 16 位、T→空格。
 */
private fun wereadNote(status: WereadSyncStatus): String {
    // Keeps the date plus hours and minutes and swaps the ISO T for a space; with no time the
    // whole note is empty.
    val when16 = status.lastSyncTime?.take(16)?.replace('T', ' ')
    if (when16.isNullOrBlank()) return ""
    val mods = status.modules ?: return "上次同步：$when16"
    val parts = buildList {
        mods.books?.takeIf { it.ok }?.let { add("书籍 ${it.count} 本") }
        mods.progress?.takeIf { it.ok }?.let { add("进度 ${it.count} 本") }
        mods.notes?.takeIf { it.ok }?.let { add("划线 ${it.highlightCount} 条 · 书摘 ${it.excerptCount} 条") }
        mods.time?.takeIf { it.ok }?.let { add("时长 ${it.count} 天") }
    }
    // Only modules flagged ok are listed; when none are, only the time is shown.
    return if (parts.isEmpty()) "上次同步：$when16" else "上次同步：$when16 · ${parts.joinToString(" · ")}"
}

/*
 * Drives the profile screen from one state flow. Each public action reads the current
 * ProfileUiState, launches work in viewModelScope against SessionRepository, and writes results
 * back through update, so every write copies the latest state. Results that should surface once,
 * such as confirmations and errors, go through a buffered channel exposed as effects instead of
 * into state. Each long action has a busy flag (isSavingProfile, isUploadingAvatar,
 * isSavingServer, isSavingWeread, isSyncingWeread, isLoggingOut), and a call made while its flag is set does nothing.
 * Loading starts from init, and the weread status is fetched only after the profile load, and only
 * when logged in.
 */

/**
 * 个人资料页的 ViewModel。
 *
 * 通过 [uiState] 暴露资料、服务器地址与微信读书绑定状态，
 * 通过 [effects] 发出一次性吐司。
 *
 * @param session 会话、资料与微信读书接口。
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    private val session: SessionRepository,
) : ViewModel() {

    /**
     * Only this class writes the state; callers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * BUFFERED lets trySend succeed without a collector until the buffer fills; trySend's result
     * is ignored, so a toast that does not fit is dropped. With receiveAsFlow each toast goes to
     * one collector only.
     */
    private val _effects = Channel<ProfileEffect>(Channel.BUFFERED)
    /** 一次性副作用 — 吐司。 */
    val effects: Flow<ProfileEffect> = _effects.receiveAsFlow()

    /**
     * Because refresh launches a coroutine, uiState holds the default ProfileUiState() until that
     * coroutine writes.
     */
    init {
        // 构造时即加载一次。
        refresh()
    }

    /**
     * 从 [session] 加载当前登录态，并在已登录
     * 情况下提取用户信息和微信读书状态。
     */
    fun refresh() {
        viewModelScope.launch {
            // isDemoMode and serverText are written before the login branch, so the server field
            // is filled even when logged out.
            val loggedIn = session.isLoggedIn()
            _uiState.update { it.copy(isDemoMode = !loggedIn, serverText = session.currentServer()) }
            // When logged out it returns here, so me() and loadWeread are never called without a
            // session.
            if (!loggedIn) {
                _uiState.update { it.copy(isLoading = false, user = null) }
                return@launch
            }
            // On failure only isLoading is cleared and user keeps its previous value; loadWeread
            // still runs afterwards.
            session.me().fold(
                onSuccess = { user ->
                    _uiState.update {
                        // A target of 0 or below shows as an empty field, e.g. 12 becomes "12" and
                        // 0 becomes "".
                        it.copy(
                            isLoading = false,
                            user = user,
                            nicknameText = user.nickname,
                            targetText = if (user.yearReadTarget > 0) user.yearReadTarget.toString() else "",
                        )
                    }
                },
                onFailure = { t ->
                    _uiState.update { it.copy(isLoading = false) }
                    _effects.trySend(ProfileEffect.ShowToast(t.toMessage("资料加载失败")))
                },
            )
            // It runs in the same coroutine after the profile result, so the weread fields update
            // after user.
            loadWeread()
        }
    }

    /** 将 [ProfileUiState.nicknameText] 更新为 [value]。 */
    fun onNicknameChange(value: String) = _uiState.update { it.copy(nicknameText = value) }

    /**
     * 更新 [ProfileUiState.targetText]，仅保留数字，最多 4 位。
     */
    fun onTargetChange(value: String) = _uiState.update {
        // Non-digits are removed before the cut, e.g. "1a2b345" becomes "1234". At most four
        // digits keeps toIntOrNull in saveProfile within Int range.
        it.copy(targetText = value.filter(Char::isDigit).take(4))
    }

    /** 将 [ProfileUiState.serverText] 更新为 [value]。 */
    fun onServerChange(value: String) =
        _uiState.update { it.copy(serverText = value) }

    /**
     * 持久化 [ProfileUiState.nicknameText]（去空白）和
     * [ProfileUiState.targetText]（解析为 int）。
     */
    fun saveProfile() {
        val state = _uiState.value
        val nickname = state.nicknameText.trim()
        // Validation comes before the busy check, so an empty nickname shows a toast even while a
        // save runs.
        if (nickname.isEmpty()) {
            _effects.trySend(ProfileEffect.ShowToast("昵称不能为空"))
            return
        }
        if (state.isSavingProfile) return
        // 年读目标量（可选）—— 不输入(空串)表示“无目标”。
        val target = state.targetText.trim().toIntOrNull() ?: 0
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingProfile = true) }
            // On success the returned user refills the edit fields, so they show what was stored,
            // not what was typed.
            session.updateProfile(nickname, target).fold(
                onSuccess = { user ->
                    _uiState.update {
                        it.copy(
                            isSavingProfile = false,
                            user = user,
                            nicknameText = user.nickname,
                            targetText = if (user.yearReadTarget > 0) user.yearReadTarget.toString() else "",
                        )
                    }
                    _effects.trySend(ProfileEffect.ShowToast("已保存"))
                },
                onFailure = { t ->
                    _uiState.update { it.copy(isSavingProfile = false) }
                    _effects.trySend(ProfileEffect.ShowToast(t.toMessage("保存失败")))
                },
            )
        }
    }

    /** 上传 [bytes]；成功后用新头像 URL 更新 user。 */
    fun uploadAvatar(bytes: ByteArray) {
        // isUploadingAvatar is cleared on both outcomes, so the next upload is allowed either way.
        if (_uiState.value.isUploadingAvatar) return
        viewModelScope.launch {
            _uiState.update { it.copy(isUploadingAvatar = true) }
            session.uploadAvatar(bytes).fold(
                onSuccess = { url ->
                    _uiState.update {
                        // Only avatar changes; if user is still null, it stays null and the
                        // toast still shows.
                        it.copy(isUploadingAvatar = false, user = it.user?.copy(avatar = url))
                    }
                    _effects.trySend(ProfileEffect.ShowToast("头像已更新"))
                },
                onFailure = { t ->
                    _uiState.update { it.copy(isUploadingAvatar = false) }
                    _effects.trySend(ProfileEffect.ShowToast(t.toMessage("头像上传失败")))
                },
            )
        }
    }

    /**
     * 规范化服务器地址：去空白、若缺协议补全 `https://`，移除
     * 尾随斜杠。输入为空时返回空串（调用方视为无效）。
     */
    fun normalizedServer(raw: String): String {
        var url = raw.trim()
        if (url.isEmpty()) return ""
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }
        return url.trimEnd('/')
    }

    /**
     * 规范化 [ProfileUiState.serverText] 后保存。
     */
    fun saveServer() {
        val state = _uiState.value
        val url = normalizedServer(state.serverText)
        // Only blank input gives an empty result, because any other input gets a scheme.
        if (url.isEmpty()) {
            _effects.trySend(ProfileEffect.ShowToast("服务器地址不能为空"))
            return
        }
        if (state.isSavingServer) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingServer = true) }
            // runCatching routes anything updateServer throws to onFailure, which shows a fixed
            // message instead of using toMessage.
            runCatching { session.updateServer(url) }
                .onSuccess {
                    // serverText is replaced with the normalized form, so the field shows what was
                    // saved.
                    _uiState.update { it.copy(isSavingServer = false, serverText = url) }
                    _effects.trySend(ProfileEffect.ShowToast("服务器地址已更新"))
                }
                .onFailure {
                    _uiState.update { it.copy(isSavingServer = false) }
                    _effects.trySend(ProfileEffect.ShowToast("保存失败"))
                }
        }
    }

    /** 将 [ProfileUiState.wereadKeyText] 更新为 [value]。 */
    fun onWereadKeyChange(value: String) =
        _uiState.update { it.copy(wereadKeyText = value) }

    /** 拉取绑定状态与上次同步情况并写入微信读书字段。静默。 */
    private suspend fun loadWeread() {
        // Both lookups are silent: a failed call leaves its fields as they were, and the two are
        // independent, so one can update without the other.
        session.wereadStatus().getOrNull()?.let { status ->
            _uiState.update { it.copy(wereadBound = status.bound, wereadNickname = status.nickname.orEmpty()) }
        }
        session.wereadSyncStatus().getOrNull()?.let { sync ->
            _uiState.update { it.copy(wereadSyncNote = wereadNote(sync)) }
        }
    }

    /** 校验 [ProfileUiState.wereadKeyText] 后保存并刷新绑定状态。 */
    fun bindWeread() {
        val state = _uiState.value
        // The key is trimmed first, then the prefix check is exact and case-sensitive.
        val key = state.wereadKeyText.trim()
        if (key.isEmpty()) {
            _effects.trySend(ProfileEffect.ShowToast("请输入 API Key"))
            return
        }
        if (!key.startsWith("wrk-")) {
            _effects.trySend(ProfileEffect.ShowToast("API Key 需以 wrk- 开头"))
            return
        }
        if (state.isSavingWeread) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingWeread = true) }
            // The key field is cleared and isSavingWeread released before loadWeread, and the toast
            // is sent only after the status refresh returns.
            session.saveWereadKey(key).fold(
                onSuccess = {
                    _uiState.update { it.copy(wereadKeyText = "", isSavingWeread = false) }
                    loadWeread()
                    _effects.trySend(ProfileEffect.ShowToast("绑定成功"))
                },
                onFailure = { t ->
                    _uiState.update { it.copy(isSavingWeread = false) }
                    _effects.trySend(ProfileEffect.ShowToast(t.toMessage("绑定失败")))
                },
            )
        }
    }

    /** 清除 API Key 把微信读书解绑。 */
    fun unbindWeread() {
        if (_uiState.value.isSavingWeread) return
        viewModelScope.launch {
            // The note is cleared before the request, so after a failed unbind it stays empty
            // until the next loadWeread. An empty key is how unbinding is requested.
            _uiState.update { it.copy(isSavingWeread = true, wereadSyncNote = "") }
            session.saveWereadKey("").fold(
                onSuccess = {
                    _uiState.update { it.copy(isSavingWeread = false) }
                    loadWeread()
                    _effects.trySend(ProfileEffect.ShowToast("已解绑"))
                },
                onFailure = { t ->
                    _uiState.update { it.copy(isSavingWeread = false) }
                    _effects.trySend(ProfileEffect.ShowToast(t.toMessage("解绑失败")))
                },
            )
        }
    }

    /** 触发同步、短轮询状态并刷新同步备注。 */
    fun syncWeread() {
        val state = _uiState.value
        // wereadBound is the value from the last successful loadWeread.
        if (!state.wereadBound) {
            _effects.trySend(ProfileEffect.ShowToast("请先绑定微信读书 API Key"))
            return
        }
        if (state.isSyncingWeread) return
        viewModelScope.launch {
            _uiState.update { it.copy(isSyncingWeread = true) }
            session.triggerWereadSync().fold(
                onSuccess = {
                    _effects.trySend(ProfileEffect.ShowToast("同步已开始"))
                    // 同步在后台跑；最多轮询 10 次，完成即停并刷新备注。
                    var sync: WereadSyncStatus? = null
                    for (attempt in 0 until 10) {
                        // The budget is 10 × 1500 ms, about 15 s plus request time. isSyncingWeread
                        // stays true for the whole loop.
                        delay(1500)
                        // A failed status fetch counts as not finished, and polling goes on.
                        val status = session.wereadSyncStatus().getOrNull()
                        // The loop stops at the first available status whose running is false.
                        if (status != null && !status.running) {
                            sync = status
                            break
                        }
                    }
                    val done = sync
                    if (done != null) {
                        _uiState.update { it.copy(isSyncingWeread = false, wereadSyncNote = wereadNote(done)) }
                        _effects.trySend(ProfileEffect.ShowToast("同步完成"))
                    } else {
                        // After the budget runs out only the flag is cleared; wereadSyncNote keeps its
                        // old text.
                        _uiState.update { it.copy(isSyncingWeread = false) }
                        _effects.trySend(ProfileEffect.ShowToast("同步仍在后台进行，稍后回来看"))
                    }
                },
                onFailure = { t ->
                    _uiState.update { it.copy(isSyncingWeread = false) }
                    _effects.trySend(ProfileEffect.ShowToast(t.toMessage("同步失败")))
                },
            )
        }
    }

    /**
     * 登出，完成后置 [ProfileUiState.loggedOut] 为 true。
     */
    fun logout() {
        if (_uiState.value.isLoggingOut) return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoggingOut = true) }
            // The result of logout is not read; loggedOut is set once the call returns.
            session.logout()
            // loggedOut is the signal for the screen to leave, and this class never sets it back
            // to false.
            _uiState.update { it.copy(isLoggingOut = false, loggedOut = true) }
        }
    }
}
