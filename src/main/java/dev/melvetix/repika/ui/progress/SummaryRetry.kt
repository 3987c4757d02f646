/*
 * Callback object forwarding each invocation to the progress view model's retry.
 */
package dev.melvetix.repika.ui.progress

internal class SummaryRetry(private val vm: ProgressViewModel) : () -> Unit {
    override fun invoke() {
        vm.retry()
    }
}
