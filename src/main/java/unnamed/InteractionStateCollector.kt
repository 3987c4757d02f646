/*
 * Runs as a suspend lambda: each call makes an empty list and collects the interaction source's
 * flow into an InteractionStateSuspend built from that list, the state and the variant.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

internal class InteractionStateCollector(
    val interactionSource: androidx.compose.foundation.interaction.b,
    private val state: androidx.compose.runtime.w,
    private val variant: Byte
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val interactions = ArrayList<androidx.compose.foundation.interaction.a>()
        val collectInteractions = InteractionStateSuspend(interactions, state, variant)

        interactionSource.a().collect(collectInteractions)
    }
}
