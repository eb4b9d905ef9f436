/*
 * Gives daily report lists one shared, stateless instance of the all-null item mapping.
 */
package com.fenroza.feature.report

import com.fenroza.core.model.ReportItem

// Default content type: every item maps to null.
object DailyReportNullKey : (ReportItem) -> Any? {

    override fun invoke(item: ReportItem): Any? = null
}
