/*
 * Handles the auth, profile and WeRead-sync API calls and keeps issued tokens in two places: the
 * in-memory TokenStore used for requests and SessionStorage for persistence. Every remote call is
 * wrapped in safeCall and returns a Result. The calls that issue tokens (login and registration)
 * pass them to persist only when they succeed. The auth interceptor is connected to this instance
 * at construction, so its refreshes go through refreshAccessToken and wait on the same mutex. The
 * in-memory token and server state match the saved snapshot only after restore has run.
 */
package com.fenroza.core.data

import com.fenroza.core.datastore.SessionStorage
import com.fenroza.core.model.ApiError
import com.fenroza.core.model.AuthTokens
import com.fenroza.core.model.User
import com.fenroza.core.model.WereadStatus
import com.fenroza.core.model.WereadSyncStatus
import com.fenroza.core.network.ApiService
import com.fenroza.core.network.InterceptorHolder
import com.fenroza.core.network.ServerConfig
import com.fenroza.core.network.TokenRefresher
import com.fenroza.core.network.TokenStore
import com.fenroza.core.network.jsonBodyOf
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 会话仓库：负责鉴权接口、令牌持久化/清理，以及令牌刷新协调。
 */
@Singleton
class SessionRepository @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore,
    private val serverConfig: ServerConfig,
    private val storage: SessionStorage,
    interceptorHolder: InterceptorHolder,
) : TokenRefresher {

    init {
        // 把自身接到认证拦截器，使其能通过 refresh() 刷新令牌
        interceptorHolder.authInterceptor.refresher = this
    }

    /** 令牌刷新互斥：串行化并发的刷新请求。 */
    private val refreshMutex = Mutex()

    /** 保守本地判定：是否已持有鉴权令牌。 */
    fun isLoggedIn(): Boolean = !tokenStore.access().isNullOrBlank()

    /** 鉴权状态的可观察源。 */
    fun isLoggedInFlow(): StateFlow<Boolean> = tokenStore.isLoggedInFlow()

    /** 当前服务器地址。 */
    fun currentServer(): String = serverConfig.base()

    /** 更新服务器地址并持久化。 */
    suspend fun updateServer(base: String) {
        // The in-memory address is updated first, so later requests use it right away. If saving
        // then throws, the new address is still active in memory but is not persisted.
        serverConfig.update(base)
        storage.saveServer(base)
    }

    /** 登录。成功时保存令牌，业务错误以 Result 的失败返回。 */
    suspend fun login(email: String, password: String): Result<AuthTokens> =
        safeCall { api.login(mapOf("email" to email, "password" to password)).requireData() }
            .onSuccess { persist(it) }

    /** 注册。 */
    suspend fun register(email: String, password: String, nickname: String): Result<AuthTokens> =
        safeCall {
            // This uses the same persist step as login, so a successful registration also leaves
            // the user signed in.
            api.register(mapOf("email" to email, "password" to password, "nickname" to nickname))
                .requireData()
        }.onSuccess { persist(it) }

    /** 拉取当前用户。 */
    suspend fun me(): Result<User> = safeCall { api.me().requireData() }

    /** 保存昵称/年度目标，返回最新用户。 */
    suspend fun updateProfile(nickname: String, yearReadTarget: Int): Result<User> = safeCall {
        // A JSON body is used here instead of a string map, so year_read_target is sent as a
        // number rather than text.
        api.updateProfile(jsonBodyOf("nickname" to nickname, "year_read_target" to yearReadTarget))
            .requireData()
    }

    /** 上传头像（multipart 字段 file）。成功返回 data.avatar。 */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String = "avatar.jpg"): Result<String> =
        safeCall {
            // The part is always labelled image/jpeg, whatever fileName says.
            val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", fileName, body)
            val data: Map<*, *> = api.uploadAvatar(part).requireData()
            (data["avatar"] as String?).orEmpty()
        }

    /** 微信读书绑定状态。 */
    suspend fun wereadStatus(): Result<WereadStatus> = safeCall { api.wereadStatus().requireData() }

    /** 保存微信读书 API Key。 */
    suspend fun saveWereadKey(apiKey: String): Result<Unit> = safeCall {
        // Only the success flag is checked, and no data is read. A non-success response is thrown
        // as ApiError.Business with the server's code and message.
        val resp = api.saveWereadKey(mapOf("api_key" to apiKey))
        if (!resp.isSuccess) throw ApiError.Business(resp.code, resp.msg)
    }

    /** 手动触发一次同步。 */
    suspend fun triggerWereadSync(): Result<Unit> = safeCall {
        val resp = api.wereadSync()
        if (!resp.isSuccess) throw ApiError.Business(resp.code, resp.msg)
    }

    /** 查询同步任务状态。 */
    suspend fun wereadSyncStatus(): Result<WereadSyncStatus> = safeCall {
        api.wereadSyncStatus().requireData()
    }

    /** 发送验证码。 */
    suspend fun sendCode(email: String): Result<Unit> = safeCall {
        val resp = api.sendCode(mapOf("email" to email))
        if (!resp.isSuccess) throw ApiError.Business(resp.code, resp.msg)
    }

    /** 邮箱验证码登录。 */
    suspend fun loginWithCode(email: String, code: String): Result<AuthTokens> =
        safeCall { api.loginWithCode(mapOf("email" to email, "code" to code)).requireData() }
            .onSuccess { persist(it) }

    /** 邮箱验证码注册。 */
    suspend fun registerWithCode(
        email: String,
        code: String,
        password: String,
        nickname: String,
    ): Result<AuthTokens> =
        safeCall {
            api.registerWithCode(
                mapOf(
                    "email" to email,
                    "code" to code,
                    "password" to password,
                    "nickname" to nickname,
                ),
            ).requireData()
        }.onSuccess { persist(it) }

    /** 发送重置密码验证码。 */
    suspend fun sendResetCode(email: String): Result<Unit> = safeCall {
        val resp = api.forgotPassword(mapOf("email" to email))
        if (!resp.isSuccess) throw ApiError.Business(resp.code, resp.msg)
    }

    /** 用邮箱验证码重置密码（不自动登录）。 */
    suspend fun resetPassword(email: String, code: String, newPassword: String): Result<Unit> =
        safeCall {
            // Unlike registerWithCode, nothing is persisted here, so the user must log in again
            // after resetting the password.
            val resp = api.resetPassword(
                mapOf(
                    "email" to email,
                    "code" to code,
                    "new_password" to newPassword,
                ),
            )
            if (!resp.isSuccess) throw ApiError.Business(resp.code, resp.msg)
        }

    /** 启动后从持久化层恢复令牌与服务器地址。 */
    suspend fun restore() {
        val snap = storage.read()
        // Null tokens in the snapshot are written as is, so isLoggedIn then reports false.
        tokenStore.update(snap.accessToken, snap.refreshToken)
        serverConfig.update(snap.serverBase)
    }

    /** 退出：清内存令牌与本地持久化令牌。 */
    suspend fun logout() {
        // The server address is left in place, so the chosen server survives a logout.
        tokenStore.clear()
        storage.clearTokens()
    }

    /**
     * This delegates so that interceptor-triggered refreshes and direct calls share one mutex.
     */
    override suspend fun refresh(): String? = refreshAccessToken()

    /**
     * 用 refresh_token 换新 access_token。
     * - 没有 refresh_token 或接口返回失败 → 清令牌并返回 null；
     * - 成功 → 更新双令牌（返回的 refresh 为空时沿用旧值）并返回新 access；
     * - 请求或保存过程出现异常 → 返回 null。
     * 经 [refreshMutex] 串行化。
     */
    suspend fun refreshAccessToken(): String? = refreshMutex.withLock {
        // The token is read inside the lock. A caller that waited therefore sees the refresh token
        // saved by the previous holder, not a stale one.
        val refresh = tokenStore.refresh()
        if (refresh.isNullOrBlank()) {
            tokenStore.clear()
            storage.clearTokens()
            return@withLock null
        }
        try {
            val resp = api.refresh(mapOf("refresh_token" to refresh))
            val tokens = resp.data
            // A non-success response and a success with no data are both treated as a rejection.
            // Both wipe the tokens, so the user appears logged out.
            if (!resp.isSuccess || tokens == null) {
                tokenStore.clear()
                storage.clearTokens()
                return@withLock null
            }
            // Example: if the server returns refreshToken "", the old refresh token is kept and
            // stored with the new access token.
            val newRefresh = tokens.refreshToken.ifBlank { refresh }
            tokenStore.update(tokens.token, newRefresh)
            // Memory is updated before storage. If saveTokens throws, the catch below returns null
            // even though memory already holds the new pair.
            storage.saveTokens(tokens.token, newRefresh)
            tokens.token
        } catch (e: CancellationException) {
            // 关键：这是 suspend 刷新，协程被取消时必须重新抛出，否则会吞掉取消、破坏结构化并发
            throw e
        } catch (_: Exception) {
            // Network and parsing exceptions leave the stored tokens untouched, unlike a
            // rejection. This way a transient failure does not sign the user out.
            null
        }
    }

    private suspend fun persist(tokens: AuthTokens) {
        // The refresh token is stored exactly as returned, without the blank fallback used during
        // refresh.
        tokenStore.update(tokens.token, tokens.refreshToken)
        storage.saveTokens(tokens.token, tokens.refreshToken)
    }
}
