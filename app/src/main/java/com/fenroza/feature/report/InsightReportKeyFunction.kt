/*
 * Turns a per-item key lambda into a key lookup by index over the captured insight items.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.InsightReportItem

class InsightReportKeyFunction(
    private val key: (InsightReportItem) -> Any,
    private val items: List<InsightReportItem>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
