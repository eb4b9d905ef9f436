/*
 * Turns a per-item content-type lambda into a lookup by index over the daily items, passing null
 * results through.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.ReportItem

class DailyReportContentTypeFunction(
    private val contentType: (ReportItem) -> Any?,
    private val items: List<ReportItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
