package com.fenroza.core.network

/** 用 refresh token 换取新的 access token；失败返回 null。 */
interface TokenRefresher {
    suspend fun refresh(): String?
}
