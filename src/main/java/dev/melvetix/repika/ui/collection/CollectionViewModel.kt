/*
 * Drives the collection screens as one in-process router and form holder. Every screen reads a
 * single CollectionUiState, and a stack of earlier routes gives back navigation. Navigation and
 * draft edits go through change, which writes the route, history, ids, inputs and draft id into
 * SavedStateHandle; restored rebuilds those fields in a new process. Writes go through write,
 * which sets busy and hands the suspended call to runOperation. read combines the deck list with
 * the cards of whichever deck is open. Direct assignments to mutableState, such as prompts,
 * messages and retry flags, are not saved.
 */
package dev.melvetix.repika.ui.collection

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.DeckRepository
import dev.melvetix.repika.data.FlashcardRepository
import dev.melvetix.repika.data.preferences.CollectionPreferences
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class CollectionViewModel(
    private val repository: DeckRepository,
    internal val cardRepository: FlashcardRepository,
    internal val preferences: CollectionPreferences,
    private val saved: SavedStateHandle,
) : ViewModel() {
    /** Routes to return to with [back]; Home and Decks start it afresh. */
    private val history = saved.get<ArrayList<CollectionRoute>>("history") ?: ArrayList()
    /**
     * Only the route, ids and drafts are restored; lists start empty and loading true until read
     * delivers.
     */
    internal val mutableState = MutableStateFlow(restored())
    val state: StateFlow<CollectionUiState> = mutableState.asStateFlow()

    init { read() }

    /** Sets the state and keeps the route and drafts in the saved state, so they outlive the process. */
    internal fun change(next: CollectionUiState) {
        // Only this path persists the state; anything assigned straight to mutableState is lost if
        // the process dies.
        mutableState.value = next
        saved["route"] = next.route
        saved["history"] = history
        // Four ids in a fixed order that restored reads back by index 0 to 3, so both places must
        // keep the same order.
        saved["ids"] = arrayListOf(next.deckId, next.cardId, next.editingDeckId, next.editingCardId)
        // Stored as name, description, source language and target language, which is the order
        // restored passes to DeckInput.
        saved["deckInput"] = next.deckInput.run { arrayListOf(name, description, sourceLanguage, targetLanguage) }
        saved["cardInput"] = next.cardInput.saved()
        saved["cardInputInitial"] = next.cardInputInitial.saved()
        saved["cardDraftId"] = next.cardDraftId
        saved["cardBackVisible"] = next.cardBackVisible
    }

    fun retry() {
        // The loading flag and cleared error show at once, and read then starts a fresh
        // collection.
        mutableState.value = state.value.copy(loading = true, dataError = false)
        read()
    }

    fun showHome() = showMain(CollectionRoute.Home)
    fun showDecks() = showMain(CollectionRoute.Decks)

    fun back() {
        // An empty history falls back to Home, and leaving a screen also drops its message, prompt
        // and duplicates.
        val previous = history.removeLastOrNull() ?: CollectionRoute.Home
        change(state.value.copy(route = previous, message = null, deletePrompt = null, duplicates = emptyList()))
    }

    fun openDeck(deckId: UUID) = navigate(CollectionRoute.Deck) {
        // Reopening the same deck keeps its loaded cards. Another deck starts with none until the
        // read for the new deckId delivers, so no other deck's cards show under it.
        copy(deckId = deckId, cards = if (deckId == this.deckId) cards else emptyList())
    }

    fun openCard(cardId: UUID) = navigate(CollectionRoute.Card) { copy(cardId = cardId) }

    /** Opens an empty card form; its deck is [deckId], else the remembered deck, else the first one. */
    fun createCard(deckId: UUID? = null) {
        // The draft id is bumped so the form's remembered state restarts. busy stays set until
        // runCreateCard finishes choosing the deck.
        navigate(CollectionRoute.CardForm) { copy(editingCardId = null, cardInput = CardInput(), cardDraftId = cardDraftId + 1, cardBackVisible = false, busy = true) }
        viewModelScope.launch { runCreateCard(deckId) }
    }

    /** Edits the open card. */
    fun editCard() {
        // Only a card in the loaded list of the open deck can be edited; otherwise nothing
        // happens.
        val card = state.value.cards.firstOrNull { it.id == state.value.cardId } ?: return
        val input = CardInput(card.deckId, card.frontText, card.backText, card.examples)
        // cardInputInitial equals the input, so cardFormDirty starts false and turns true only
        // after an edit.
        navigate(CollectionRoute.CardForm) { copy(editingCardId = card.id, cardInput = input, cardInputInitial = input, cardDraftId = cardDraftId + 1, cardBackVisible = false) }
    }

    /** Edits the deck [deckId], or creates a deck when it is null. */
    fun editDeck(deckId: UUID? = null) {
        // A null or unknown id finds no deck, which leaves editingDeckId null and an empty input,
        // so the form creates a deck. Missing description or languages become empty text.
        val deck = state.value.decks.firstOrNull { it.deck.id == deckId }?.deck
        val input = deck?.run { DeckInput(name, description.orEmpty(), sourceLanguage.orEmpty(), targetLanguage.orEmpty()) } ?: DeckInput()
        navigate(CollectionRoute.DeckForm) { copy(editingDeckId = deck?.id, deckInput = input) }
    }

    fun updateDeck(input: DeckInput) = change(state.value.copy(deckInput = input))
    fun updateCard(input: CardInput) = change(state.value.copy(cardInput = input))
    fun showCardBack(visible: Boolean) = change(state.value.copy(cardBackVisible = visible))

    fun saveDeck() = write {
        val id = repository.save(state.value.editingDeckId, state.value.deckInput)
        // back runs first, so the route checked below is the screen before the deck form. For
        // example, CardForm, then DeckForm, then save returns to CardForm, and the draft takes the
        // new deck.
        back()
        // A deck created from the card form becomes the card's deck.
        if (state.value.route == CollectionRoute.CardForm) updateCard(state.value.cardInput.copy(deckId = id))
    }

    fun saveCard(allowDuplicate: Boolean = false) = write {
        val input = state.value.cardInput
        cardRepository.save(state.value.editingCardId, input, allowDuplicate)
        // The next new card starts in this deck.
        input.deckId?.let { preferences.rememberDeck(it) }
        back()
    }

    /** Asks to delete the open deck. */
    fun requestDeckDeletion() {
        val summary = state.value.decks.firstOrNull { it.deck.id == state.value.deckId } ?: return
        // The card count is taken now and passed to delete on confirm.
        mutableState.value = state.value.copy(deletePrompt = DeletePrompt.Deck(summary.deck.id, summary.deck.name, summary.cardCount), message = null)
    }

    /** Asks to delete the open card. */
    fun requestCardDeletion() {
        val card = state.value.cards.firstOrNull { it.id == state.value.cardId } ?: return
        mutableState.value = state.value.copy(deletePrompt = DeletePrompt.Card(card.id, card.frontText), message = null)
    }

    fun dismissDialog() {
        mutableState.value = state.value.copy(deletePrompt = null, duplicates = emptyList(), message = null)
    }

    fun confirmDelete() {
        // The prompt is read before write launches, so confirm deletes what the dialog showed even
        // if the state changes meanwhile.
        val prompt = state.value.deletePrompt ?: return
        write {
            when (prompt) {
                is DeletePrompt.Deck -> repository.delete(prompt.id, prompt.count)
                is DeletePrompt.Card -> cardRepository.delete(prompt.id)
            }
            back()
        }
    }

    private fun showMain(route: CollectionRoute) {
        // Home and Decks are top-level, so clearing history makes back from them land on Home.
        history.clear()
        change(state.value.copy(route = route, message = null))
    }

    private fun navigate(route: CollectionRoute, update: CollectionUiState.() -> CollectionUiState) {
        val current = state.value
        // The same route is never pushed twice. For example, openDeck while on Deck swaps deckId
        // without adding a back step.
        if (current.route != route) history += current.route
        // The route and cleared message are applied after update, so an update lambda cannot
        // change the route.
        change(current.update().copy(route = route, message = null))
    }

    private fun write(action: suspend () -> Unit) {
        mutableState.value = state.value.copy(busy = true, message = null)
        viewModelScope.launch { runOperation(action) }
    }

    /** Decks and the open deck's cards, collected until a read fails; [retry] starts it again. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun read() = viewModelScope.launch {
        // Only deckId changes restart the card flow; flatMapLatest cancels the previous deck's
        // cards when another deck opens.
        val cards = mutableState.map { it.deckId }.distinctUntilChanged().flatMapLatest { deckId -> flow { emitCardsFor(this, deckId) } }
        // Emits whenever the decks or the cards change; the first error ends the collection until
        // retry.
        combine(repository.observeDecks(), cards, ::pairDecksAndCards)
            .catch { onRetryReadError(it) }
            .collect(RetryReadCollector(this@CollectionViewModel))
    }

    private fun restored(): CollectionUiState {
        // With nothing saved, four nulls keep the indexed reads below valid.
        val ids = saved.get<ArrayList<UUID?>>("ids") ?: arrayListOf(null, null, null, null)
        return CollectionUiState(
            route = saved["route"] ?: CollectionRoute.Home,
            deckId = ids[0],
            cardId = ids[1],
            editingDeckId = ids[2],
            editingCardId = ids[3],
            deckInput = saved.get<ArrayList<String>>("deckInput")?.let { DeckInput(it[0], it[1], it[2], it[3]) } ?: DeckInput(),
            cardInput = cardInput(saved["cardInput"]),
            cardInputInitial = cardInput(saved["cardInputInitial"]),
            cardDraftId = saved["cardDraftId"] ?: 0,
            cardBackVisible = saved["cardBackVisible"] ?: false,
        )
    }

    /**
     * The saved list holds the deck id, front and back, then every example, so the number of
     * examples is the size minus three. A missing deck is stored as an empty entry.
     */
    private fun CardInput.saved() = arrayListOf(deckId?.toString().orEmpty(), frontText, backText).apply { addAll(examples) }

    /**
     * The inverse of saved: an empty first entry becomes a null deck, and entries from index 3 on
     * become the examples.
     */
    private fun cardInput(values: ArrayList<String>?) =
        values?.let { CardInput(it[0].takeIf(String::isNotEmpty)?.let(UUID::fromString), it[1], it[2], it.drop(3)) } ?: CardInput()
}
