/*
 * Gives insight report lists one shared, stateless instance of the all-null item mapping, reused
 * by every caller.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.InsightReportItem

// Default content type: every item maps to null.
object InsightReportNullKey : (InsightReportItem) -> Any? {

    override fun invoke(item: InsightReportItem): Any? = null
}
