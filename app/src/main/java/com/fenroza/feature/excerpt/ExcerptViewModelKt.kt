/*
 * Turns a failure into user-facing text: fixed wording for unauthorized and network errors,
 * otherwise its own non-blank message or the fallback.
 */
package com.fenroza.feature.excerpt

import com.fenroza.core.model.ApiError

private fun Throwable.toMessage(fallback: String): String = when (this) {
  is ApiError.Unauthorized -> "登录已失效，请重新登录"
  is ApiError.Network -> "网络不可用，请检查连接"
  is ApiError.Business -> message.ifBlank { fallback }
  else -> message?.ifBlank { fallback } ?: fallback
}
