package dev.melvetix.repika.ui.collection

/**
 * Passes retryRead as a () -> Unit; each invocation starts one retry.
 */
private class RetryReadCallback(private val viewModel: CollectionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retryRead()
    }
}
