package dev.melvetix.repika.ui.collection

/**
 * Passes retry as a () -> Unit; each invocation starts one retry.
 */
private class RetryReadCallback(private val viewModel: CollectionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
