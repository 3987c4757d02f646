/*
 * Callback object forwarding each invocation to the view model's moreReinforcement.
 */
package dev.melvetix.repika.ui.progress

internal class MoreReinforcement(private val vm: ProgressViewModel) : () -> Unit {
    override fun invoke() {
        vm.moreReinforcement()
    }
}
