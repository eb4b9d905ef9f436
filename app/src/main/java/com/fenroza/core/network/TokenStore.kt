/*
 * In-memory access/refresh token pair used for requests; SessionStorage keeps the persisted copy.
 * isLoggedInFlow follows every update and clear.
 */
package com.fenroza.core.network

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class TokenStore @Inject constructor() {

    @Volatile private var accessToken: String? = null
    @Volatile private var refreshToken: String? = null
    private val loggedIn = MutableStateFlow(false)

    fun access(): String? = accessToken

    fun refresh(): String? = refreshToken

    fun update(access: String?, refresh: String?) {
        accessToken = access
        refreshToken = refresh
        loggedIn.value = !access.isNullOrBlank()
    }

    fun clear() = update(null, null)

    fun isLoggedInFlow(): StateFlow<Boolean> = loggedIn.asStateFlow()
}
