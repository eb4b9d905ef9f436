/*
 * Turns failures into user-facing messages and lists the preset reading-duration choices.
 */
@file:JvmName("RecordEditViewModelKt")

package com.fenroza.feature.record

import com.fenroza.core.model.ApiError

/**
 * Known ApiError kinds get fixed texts. Other errors use their own message unless it is null or
 * blank, in which case the fallback is used.
 */
internal fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.takeIf { it.isNotBlank() } ?: fallback
}

val DURATION_CHIPS = listOf(
    DurationChip(15, "15 分钟"),
    DurationChip(30, "30 分钟"),
    DurationChip(45, "45 分钟"),
    DurationChip(60, "1 小时"),
)
