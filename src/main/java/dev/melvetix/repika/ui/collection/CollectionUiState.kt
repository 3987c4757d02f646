package dev.melvetix.repika.ui.collection

import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.Flashcard
import java.util.UUID

enum class CollectionRoute { Home, Decks, Deck, Card, DeckForm, CardForm }

sealed interface DeletePrompt {
    /** [count] is the card count the user confirms; the repository refuses it once it is stale. */
    data class Deck(val id: UUID, val name: String, val count: Int) : DeletePrompt
    data class Card(val id: UUID, val front: String) : DeletePrompt
}

data class CollectionUiState(
    val route: CollectionRoute = CollectionRoute.Home,
    val loading: Boolean = true,
    val dataError: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null,
    val deletePrompt: DeletePrompt? = null,
    val decks: List<DeckSummary> = emptyList(),
    /** Cards of the deck [deckId]. */
    val cards: List<Flashcard> = emptyList(),
    val deckId: UUID? = null,
    val cardId: UUID? = null,
    /** Changes with every card form that opens, so the form's remembered state starts afresh. */
    val cardDraftId: Long = 0,
    val cardInput: CardInput = CardInput(),
    val cardInputInitial: CardInput = CardInput(),
    val cardBackVisible: Boolean = false,
    val editingCardId: UUID? = null,
    val deckInput: DeckInput = DeckInput(),
    val editingDeckId: UUID? = null,
    val duplicates: List<Flashcard> = emptyList(),
) {
    val cardFormDirty: Boolean get() = cardInput != cardInputInitial
}
