/*
 * Each invocation calls requestDeckDeletion once on the held view model.
 */
package dev.melvetix.repika.ui.collection

private class RequestDeckDeletionCallback(private val viewModel: CollectionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestDeckDeletion()
    }
}
