/*
 * Tells whether a request path targets an auth endpoint by matching its end against fixed
 * suffixes.
 */
@file:JvmName("ApiErrorKt")

package com.fenroza.core.model

/** Path suffixes of the auth endpoints. */
private val AUTH_SUFFIXES = listOf(
    "/auth/login",
    "/auth/login-with-code",
    "/auth/register",
    "/auth/register-with-code",
    "/auth/refresh",
    "/auth/logout",
    "/auth/send-code",
    "/auth/forgot-password",
    "/auth/reset-password",
    "/auth/check-email",
)

fun isAuthEndpoint(path: String): Boolean {
    // The query is cut first, so "/v1/auth/login?x=1" still matches, while a path with no '?' is
    // kept whole.
    val basePath = path.substringBefore('?')
    return AUTH_SUFFIXES.any { basePath.endsWith(it) }
}
