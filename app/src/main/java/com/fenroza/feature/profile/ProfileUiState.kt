/*
 * Holds the profile screen's immutable state: the loaded user, controlled text inputs for
 * nickname, yearly target, server address and WeRead key, and a busy flag for each action. The
 * derived getters read only from user and fall back to placeholders when it is null or a field is
 * blank. hasProfileChanges compares the trimmed inputs with the user's saved values so that saving
 * is offered only for real edits.
 */
package com.fenroza.feature.profile

import com.fenroza.core.model.User

/**
 * 「我的」页 UI 状态：资料卡 + 阅读目标、基础设置、微信读书关联、同步、退出登录。
 *
 * @property isLoading     初始拉取用户资料中
 * @property user          当前用户（null = 未登录）
 * @property isDemoMode    demo 登录态
 * @property nicknameText  昵称输入（受控）
 * @property targetText    今年阅读目标输入（受控）
 * @property isSavingProfile 正在保存个人资料
 * @property isUploadingAvatar 正在上传头像
 * @property serverText    服务器地址输入（受控）
 * @property isSavingServer 正在保存服务器地址
 * @property wereadBound   已关联微信读书
 * @property wereadNickname 微信读书昵称
 * @property wereadKeyText 微信读书 key 输入（受控）
 * @property isSavingWeread 正在保存微信读书关联
 * @property isSyncingWeread 正在同步微信读书
 * @property wereadSyncNote 微信读书同步说明
 * @property isLoggingOut  正在退出登录
 * @property loggedOut     退出登录完成标记
 */
data class ProfileUiState(
    val isLoading: Boolean = true,
    val user: User? = null,
    val isDemoMode: Boolean = false,
    // 个人资料
    val nicknameText: String = "",
    val targetText: String = "", // 年度阅读目标，输入为文本
    val isSavingProfile: Boolean = false,
    val isUploadingAvatar: Boolean = false,
    // 服务器配置
    val serverText: String = "",
    val isSavingServer: Boolean = false,
    // 微信读书
    val wereadBound: Boolean = false,
    val wereadNickname: String = "",
    val wereadKeyText: String = "",
    val isSavingWeread: Boolean = false,
    val isSyncingWeread: Boolean = false,
    val wereadSyncNote: String = "",
    // 退出登录
    val isLoggingOut: Boolean = false,
    val loggedOut: Boolean = false,
) {
    /** 用户昵称（兜底"阅读者"）。 */
    val nickname: String
        get() = user?.nickname?.takeIf { it.isNotBlank() } ?: "阅读者"

    /** 头像占位首字。 */
    val userInitial: String get() = nickname.take(1).ifBlank { "读" }

    /** 头像 URL（可空）。 */
    val avatarUrl: String? get() = user?.avatar?.takeIf { it.isNotBlank() }

    /** 邮箱（无则空串）。 */
    val email: String get() = user?.email.orEmpty()

    /** 加入日期（取 createTime 前 10 位「yyyy-MM-dd」）。 */
    val joinedDate: String
        get() = user?.createTime?.take(10)?.takeIf { it.length == 10 } ?: "—"

    /** 昵称/今年目标是否有改动（决定保存按钮 enabled）。 */
    val hasProfileChanges: Boolean
        get() {
            // A null saved nickname counts as empty, so clearing the field while there is no user
            // reports no change.
            val nameChanged = nicknameText.trim() != (user?.nickname ?: "")
            val backendTarget = user?.yearReadTarget ?: 0
            // A saved target of zero or less is treated as no target, so an empty input matches
            // it; a target of 12 matches the input " 12 ".
            val targetChanged = targetText.trim() != (backendTarget.takeIf { it > 0 }?.toString() ?: "")
            // Either field differing is enough to enable saving.
            return nameChanged || targetChanged
        }
}
