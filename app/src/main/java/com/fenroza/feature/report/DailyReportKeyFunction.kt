/*
 * Turns a per-item key lambda into a key lookup by index over the captured daily items.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.ReportItem

class DailyReportKeyFunction(
    private val key: (ReportItem) -> Any,
    private val items: List<ReportItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
