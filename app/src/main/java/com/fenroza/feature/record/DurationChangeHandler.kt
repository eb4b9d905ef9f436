/*
 * Function object that forwards each edited duration string to the view model.
 */
package com.fenroza.feature.record

private class DurationChangeHandler(private val viewModel: RecordEditViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onDurationChange(value)
    }
}
