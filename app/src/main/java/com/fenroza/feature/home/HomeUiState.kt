/*
 * Holds the home screen's state and derives its display values: the empty-shelf check, a nickname
 * with a default, its first character, and reading time in hours and minutes.
 */
package com.fenroza.feature.home

import com.fenroza.core.model.ShelfItem
import com.fenroza.core.model.ShelfStats
import com.fenroza.core.model.User

/**
 * 首页 UI 状态。
 */
data class HomeUiState(
  val isLoading: Boolean = true,
  val stats: ShelfStats? = null,
  val readingList: List<ShelfItem> = emptyList(),
  val wantList: List<ShelfItem> = emptyList(),
  val doneList: List<ShelfItem> = emptyList(),
  val streak: Int = 0,
  val reportUnread: Int = 0,
  val heroMinutes: Int = 0,
  val heroExcerptCount: Int = 0,
  val user: User? = null,
  /** 是否处于体验模式。 */
  val isDemoMode: Boolean = false,
) {
  /**
   * True only once loading has finished; missing stats count as a total of zero.
   */
  val isOverallEmpty: Boolean get() = !isLoading && (stats?.total ?: 0) == 0
  val nickname: String get() = user?.nickname?.takeIf { it.isNotBlank() } ?: "书友"
  /**
   * The default nickname is never blank, so the second default applies only to a user nickname
   * that starts with a blank character.
   */
  val userInitial: String get() = nickname.take(1).ifBlank { "读" }
  val heroDurationText: String
    get() = when {
      heroMinutes <= 0 -> "暂无时长"
      heroMinutes < 60 -> "$heroMinutes 分钟"
      // For example, 120 minutes shows only hours (2), while 135 falls through to 2 hours and 15
      // minutes.
      heroMinutes % 60 == 0 -> "${heroMinutes / 60} 小时"
      else -> "${heroMinutes / 60} 小时 ${heroMinutes % 60} 分"
    }
}
