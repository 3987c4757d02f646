package dev.melvetix.repika.ui.collection

import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.Flashcard
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission replaces both lists together and clears dataError, so a successful retry restores
 * the screen.
 */
internal class RetryReadCollector(
    private val viewModel: CollectionViewModel,
) : FlowCollector<Pair<List<DeckSummary>, List<Flashcard>>> {
    override suspend fun emit(value: Pair<List<DeckSummary>, List<Flashcard>>) {
        val (decks, cards) = value
        viewModel.mutableState.value =
            viewModel.state.value.copy(
                decks = decks,
                cards = cards,
                loading = false,
                dataError = false,
            )
    }
}
