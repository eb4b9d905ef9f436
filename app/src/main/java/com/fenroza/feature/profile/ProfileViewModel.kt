/*
 * Pure private helpers that turn failures and WeRead sync status into user-facing text for the
 * profile screen.
 */
package com.fenroza.feature.profile

import com.fenroza.core.model.ApiError
import com.fenroza.core.model.WereadSyncStatus

/**
 * Throwable → 用户提示。业务错误透传服务端文案；网络/未登录给通用文案。
 */
private fun Throwable.toMessage(fallback: String): String = when (this) {
    is ApiError.Unauthorized -> "登录已失效，请重新登录"
    is ApiError.Network -> "网络不可用，请检查连接"
    is ApiError.Business -> message.ifBlank { fallback }
    else -> message?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * 微信读书同步说明文案。
 *
 * lastSyncTime 取前 16 位、T→空格。
 */
private fun wereadNote(status: WereadSyncStatus): String {
    // Keeps the date plus hours and minutes and swaps the ISO T for a space; with no time the
    // whole note is empty.
    val when16 = status.lastSyncTime?.take(16)?.replace('T', ' ')
    if (when16.isNullOrBlank()) return ""
    val mods = status.modules ?: return "上次同步：$when16"
    val parts = buildList {
        mods.books?.takeIf { it.ok }?.let { add("书籍 ${it.count} 本") }
        mods.progress?.takeIf { it.ok }?.let { add("进度 ${it.count} 本") }
        mods.notes?.takeIf { it.ok }?.let { add("划线 ${it.highlightCount} 条 · 书摘 ${it.excerptCount} 条") }
        mods.time?.takeIf { it.ok }?.let { add("时长 ${it.count} 天") }
    }
    // Only modules flagged ok are listed; when none are, only the time is shown.
    return if (parts.isEmpty()) "上次同步：$when16" else "上次同步：$when16 · ${parts.joinToString(" · ")}"
}
