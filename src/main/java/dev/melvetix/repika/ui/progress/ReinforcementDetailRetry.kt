/*
 * Callback object that forwards each invocation to the view model's retry.
 */
package dev.melvetix.repika.ui.progress

internal class ReinforcementDetailRetry(private val vm: ProgressViewModel) : () -> Unit {
    override fun invoke() {
        vm.retry()
    }
}
