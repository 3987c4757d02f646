/*
 * Adapts a ProgressViewModel into a no-argument callback that asks it to retry the home activity.
 */
package dev.melvetix.repika.ui.navigation

import dev.melvetix.repika.ui.progress.ProgressViewModel

internal class RetryHomeActivityFunction(
    private val receiver: ProgressViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.retryHomeActivity()
    }
}
