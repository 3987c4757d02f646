package dev.melvetix.repika.ui.collection

/**
 * Wraps confirmDelete as a plain () -> Unit holding only the view model.
 */
private class ConfirmDeletionCallback(private val viewModel: CollectionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirmDelete()
    }
}
