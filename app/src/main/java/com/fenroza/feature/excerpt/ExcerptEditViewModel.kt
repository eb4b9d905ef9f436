/*
 * Shared tag helpers and error-to-message mapping for the excerpt screen.
 */
package com.fenroza.feature.excerpt

import com.fenroza.core.model.ApiError

val COMMON_TAGS = listOf("人性", "哲学", "成长", "历史", "社会", "心理", "爱情", "金句", "写作", "感动")

/**
 * Splits on ASCII or full-width commas, enumeration commas, spaces or newlines; "a，a b" gives [a,
 * b].
 */
fun splitTagText(raw: String): List<String> =
    raw.trim().split(',', '，', '、', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

private fun Throwable.toMessage(fallback: String) =
    when (this) { is ApiError.Unauthorized -> "登录已失效，请重新登录"; is ApiError.Network -> "网络不可用，请检查连接"; is ApiError.Business -> message.ifBlank { fallback }; else -> message?.ifBlank { fallback } ?: fallback }
