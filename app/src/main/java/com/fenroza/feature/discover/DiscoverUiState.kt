/*
 * Holds the discover screen's immutable state, which the view model replaces through copy; the
 * getters below derive display values from it on every read.
 */
package com.fenroza.feature.discover

import com.fenroza.core.data.ImportResult
import com.fenroza.core.model.User

/** 发现页 UI 状态;导入预解析结果在客户端完成(parseImportText),doImport 走 ExcerptRepository.importBooks。 */
data class DiscoverUiState(
    // 登录用户
    val user: User? = null,
    // 是否演示模式,由 isLoggedIn 推导
    val isDemoMode: Boolean = false,
    // 导入对话框
    val isImportSheetOpen: Boolean = false,
    // 导入预览条目(解析后)
    val importPreview: List<ImportBook> = emptyList(),
    // 提交中 / 结果
    val isImporting: Boolean = false,
    val importResult: ImportResult? = null,
) {
    /**
     * A missing user or a blank nickname both fall back to the same default name.
     */
    val nickname: String get() = user?.nickname?.takeIf { it.isNotBlank() } ?: "书友"
    /// 昵称首字符,作为头像占位字
    val userInitial: String get() = nickname.take(1).ifBlank { "读" }
    val avatarUrl: String? get() = user?.avatar
    /**
     * Counts extracts across all preview books, so books holding 3 and 2 extracts give 5.
     */
    val previewTotal: Int get() = importPreview.sumOf { it.extracts.size }
}
