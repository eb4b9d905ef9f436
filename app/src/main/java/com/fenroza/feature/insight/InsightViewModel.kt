/*
 * Loads the knowledge insight report through the repository and exposes it as a state flow, with a
 * buffered channel for one-shot toast effects. Construction triggers the first load. Refresh
 * forces a reload and is skipped while one is already marked as refreshing. On success the state
 * is filled and the recommended books are grouped. On failure only the loading flags are cleared
 * and the error message is shown.
 */
package com.fenroza.feature.insight

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroza.core.data.KnowledgeRepository
import com.fenroza.core.model.RecommendedBook
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 洞察 ViewModel：拉取知识洞察报告。 */
@HiltViewModel
class InsightViewModel @Inject constructor(
  private val repository: KnowledgeRepository,
) : ViewModel() {

  private val _uiState = MutableStateFlow(InsightUiState())
  val uiState: StateFlow<InsightUiState> = _uiState.asStateFlow()

  /**
   * Buffered, so trySend keeps a toast until a collector receives it, as long as capacity remains.
   */
  private val _effects = Channel<InsightEffect>(Channel.BUFFERED)
  val effects: Flow<InsightEffect> = _effects.receiveAsFlow()

  init {
    load()
  }

  fun load(force: Boolean = false) {
    viewModelScope.launch {
      if (force) _uiState.update { it.copy(isRefreshing = true) }
      else _uiState.update { it.copy(isLoading = true) }

      repository.insight(force = force)
        .onSuccess { insight ->
          _uiState.update {
            it.copy(
              isLoading = false,
              isRefreshing = false,
              insight = insight,
              conceptCount = insight.graphStats.conceptCount.takeIf { c -> c > 0 } ?: insight.topConcepts.size,
              recommendGroups = groupBooks(insight.recommendedBooks),
            )
          }
          if (force) {
            _effects.trySend(InsightEffect.ShowToast("洞察已刷新"))
          }
        }
        .onFailure { e ->
          _uiState.update { it.copy(isLoading = false, isRefreshing = false) }
          _effects.trySend(InsightEffect.ShowToast(e.message ?: "洞察加载失败"))
        }
    }
  }

  fun refresh() {
    if (_uiState.value.isRefreshing) return
    load(force = true)
  }
}

/** 把推荐书籍按 优势领域延伸 / 拓展认知边界 分组，过滤无书名的书籍。 */
private fun groupBooks(books: List<RecommendedBook>): List<RecommendGroup> {
  val valid = books.filter { it.bookName.isNotBlank() }
  // Any type other than exactly "gap", including a blank one, goes into the strength group.
  val strength = valid.filter { it.recommendType != "gap" }
  val gap = valid.filter { it.recommendType == "gap" }
  return buildList {
    if (strength.isNotEmpty()) add(RecommendGroup("strength", "优势领域延伸", strength))
    if (gap.isNotEmpty()) add(RecommendGroup("gap", "拓展认知边界", gap))
  }
}
