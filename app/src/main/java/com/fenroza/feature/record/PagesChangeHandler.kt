/*
 * Function object that forwards each edited pages string to the view model.
 */
package com.fenroza.feature.record

private class PagesChangeHandler(private val viewModel: RecordEditViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onPagesChange(value)
    }
}
