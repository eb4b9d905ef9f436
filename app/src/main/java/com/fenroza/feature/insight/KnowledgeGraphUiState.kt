package com.fenroza.feature.insight

import com.fenroza.core.model.KnowledgeGraphData
import com.fenroza.core.model.KnowledgeNodeDetail

/**
 * 图谱屏 UI 状态。
 * [selectedDetail] 为详情面板展开内容（null=收起）。
 */
data class KnowledgeGraphUiState(
    val isLoading: Boolean = true,
    val graph: KnowledgeGraphData? = null,
    val filterType: String = "",
    val detailLoading: Boolean = false,
    val selectedDetail: KnowledgeNodeDetail? = null,
) {
    /** 详情面板是否可见：详情加载中或已有详情。 */
    val isPanelVisible: Boolean get() = detailLoading || selectedDetail != null
}
