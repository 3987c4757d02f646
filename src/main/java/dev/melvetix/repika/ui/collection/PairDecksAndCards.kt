package dev.melvetix.repika.ui.collection

import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.Flashcard

/** Pairs the latest deck list with the latest card list. */
internal fun pairDecksAndCards(
    decks: List<DeckSummary>,
    cards: List<Flashcard>,
): Pair<List<DeckSummary>, List<Flashcard>> = decks to cards
