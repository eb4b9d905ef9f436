/*
 * Attaches the stored access token as a Bearer header to every request except the refresh call. On
 * a 401 from a path that isAuthEndpoint rejects, it closes the response, blocks for refresher to
 * get a new token, and replays the request once.
 */
package com.fenroza.core.network

import com.fenroza.core.model.isAuthEndpoint

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.runBlocking

import okhttp3.Interceptor
import okhttp3.Response

/** 给请求挂 Bearer；401 时刷新 token 并重放一次。 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val tokenStore: TokenStore,
) : Interceptor {

    @Volatile var refresher: TokenRefresher? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // refresh 请求本身不附带 Authorization
        if (original.url.encodedPath.endsWith("/auth/refresh")) {
            return chain.proceed(original)
        }

        val builder = original.newBuilder()
        tokenStore.access()?.let { builder.header("Authorization", "Bearer $it") }
        val response = chain.proceed(builder.build())

        if (response.code != 401 || isAuthEndpoint(original.url.encodedPath)) return response

        // If refresher is unset or yields null, the original 401 response is returned as is.
        val newToken = runBlocking { refresher?.refresh() } ?: return response
        response.close() // 释放连接，准备重放
        val retried = original.newBuilder().header("Authorization", "Bearer $newToken").build()
        return chain.proceed(retried)
    }
}
