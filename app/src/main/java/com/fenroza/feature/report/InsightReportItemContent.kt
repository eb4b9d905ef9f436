/*
 * Draws the insight card for one list index and routes its click to the view model's openInsight.
 */
package com.fenroza.feature.report

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenroza.core.model.InsightReportItem

class InsightReportItemContent(
    private val items: List<InsightReportItem>,
    private val viewModel: ReportViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws.
        val item = items[index]
        InsightCard(
            item,
            { viewModel.openInsight(item) },
        )
    }
}
