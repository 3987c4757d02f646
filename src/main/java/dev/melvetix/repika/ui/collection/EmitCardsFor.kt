/*
 * Streams a deck's cards into a collector, or one empty list when no deck is given.
 */
package dev.melvetix.repika.ui.collection

import dev.melvetix.repika.domain.Flashcard
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun CollectionViewModel.emitCardsFor(
    collector: FlowCollector<List<Flashcard>>,
    deckId: UUID?,
) {
    // emitAll suspends while the source flow runs.
    if (deckId == null) collector.emitAll(flowOf(emptyList()))
    else collector.emitAll(cardRepository.observeCards(deckId))
}
