/*
 * Adapts a CollectionViewModel into a (UUID) -> Unit callback that forwards each deck id to
 * openDeck.
 */
package dev.melvetix.repika.ui.navigation

import dev.melvetix.repika.ui.collection.CollectionViewModel
import java.util.UUID

internal class OpenDeckFunction(
    private val receiver: CollectionViewModel,
) : (UUID) -> Unit {
    override fun invoke(deckId: UUID) {
        receiver.openDeck(deckId)
    }
}
