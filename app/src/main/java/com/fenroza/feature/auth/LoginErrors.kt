/*
 * Turns a Throwable into display text: fixed text for unauthorized or network errors, otherwise
 * its message, or the fallback when blank or null.
 */
package com.fenroza.feature.auth

import com.fenroza.core.model.ApiError

internal fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.ifBlank { fallback } ?: fallback
}
