/*
 * Passes dismissDialog as a () -> Unit holding only the view model.
 */
package dev.melvetix.repika.ui.collection

private class DismissCollectionDialogCallback(private val viewModel: CollectionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDialog()
    }
}
