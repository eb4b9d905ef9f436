/*
 * Draws the daily report card for one list index and routes its click to the view model's
 * openReport.
 */
package com.fenroza.feature.report

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenroza.core.model.ReportItem

class DailyReportItemContent(
    private val items: List<ReportItem>,
    private val viewModel: ReportViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws.
        val item = items[index]
        DailyReportCard(
            item,
            { viewModel.openReport(item) },
        )
    }
}
