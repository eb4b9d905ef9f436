/*
 * Immutable snapshot of the insight screen, replaced as a whole through copy on each update.
 */
package com.fenroza.feature.insight

import com.fenroza.core.model.GraphStats
import com.fenroza.core.model.InsightOverview
import com.fenroza.core.model.KnowledgeInsight

/** 洞察 UI 状态。 */
data class InsightUiState(
  val isLoading: Boolean = true,
  val isRefreshing: Boolean = false,
  val insight: KnowledgeInsight? = null,
  val conceptCount: Int = 0,
  val recommendGroups: List<RecommendGroup> = emptyList(),
  val legendDomains: Int = 6,
) {
  /**
   * Computed on every read from insight, so both stay null until a report has loaded.
   */
  val overview: InsightOverview? get() = insight?.overview
  val stats: GraphStats? get() = insight?.graphStats
}
