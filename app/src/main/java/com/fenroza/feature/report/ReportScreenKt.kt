/*
 * Suspends collecting view model effects, passing each toast message to the given setter.
 */
package com.fenroza.feature.report

internal suspend fun collectReportEffects(
    viewModel: ReportViewModel,
    setToast: (String) -> Unit,
) {
    viewModel.effects.collect { e ->
        when (e) {
            is ReportEffect.ShowToast -> setToast(e.message)
        }
    }
}
