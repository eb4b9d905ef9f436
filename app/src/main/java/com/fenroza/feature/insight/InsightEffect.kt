/*
 * One-off insight screen events; only toasts for now.
 */
package com.fenroza.feature.insight

sealed interface InsightEffect {
    data class ShowToast(val message: String) : InsightEffect
}
