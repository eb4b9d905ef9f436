/*
 * Turns a per-item content-type lambda into a lookup by index over the insight items, passing null
 * results through.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.InsightReportItem

class InsightReportContentTypeFunction(
    private val contentType: (InsightReportItem) -> Any?,
    private val items: List<InsightReportItem>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
