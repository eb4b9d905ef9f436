/*
 * One-off effects of the report screen: a toast message.
 */
package com.fenroza.feature.report

sealed interface ReportEffect {
    data class ShowToast(val message: String) : ReportEffect
}
