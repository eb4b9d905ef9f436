/*
 * Lists the report tabs, each with a display label and an optional insight type.
 */
package com.fenroza.feature.report

enum class ReportTab(val label: String, val insightType: String?) {
    WEEK("周报", "week"),
    MONTH("月报", "month"),
    DAILY("日报", null),
}
