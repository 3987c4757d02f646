/*
 * Each invocation calls dismissDialog once on the held view model.
 */
package dev.melvetix.repika.ui.collection

private class DismissDialogCallback(private val viewModel: CollectionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDialog()
    }
}
