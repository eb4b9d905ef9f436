package com.fenroza.core.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rewrites the request onto the configured server base, keeping the path and any trailing slash.
 * Reads ServerConfig fresh per request.
 */
class BaseUrlInterceptor(private val serverConfig: ServerConfig) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val api = serverConfig.apiBase().toHttpUrlOrNull() ?: return chain.proceed(original)

        // Keep a trailing slash when the original path has one (or is empty).
        val originalPathRaw = original.url.encodedPath.trimStart('/')
        val preserveTrailingSlash = originalPathRaw.endsWith("/") || originalPathRaw.isEmpty()

        val finalUrl = api.newBuilder().apply {
            originalPathRaw.split('/').filter { it.isNotEmpty() }.forEach { addEncodedPathSegment(it) }
            if (preserveTrailingSlash) addPathSegment("")
        }.encodedQuery(original.url.encodedQuery).build()

        val newRequest = original.newBuilder().url(finalUrl).build()
        return chain.proceed(newRequest)
    }
}
