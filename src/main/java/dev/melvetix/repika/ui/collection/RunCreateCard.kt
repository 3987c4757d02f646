/*
 * Prepares the new-card form by choosing a deck, from the argument or else the stored last deck,
 * and writing it into both the current and initial card input.
 */
package dev.melvetix.repika.ui.collection

import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun CollectionViewModel.runCreateCard(fromDeck: UUID?) {
    var rememberedDeck: UUID?
    var rememberedDeckReadError: String?
    try {
        rememberedDeck = fromDeck ?: preferences.lastDeckId()
        rememberedDeckReadError = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed preference read is not fatal: no deck is remembered and the message field
        // carries a notice.
        rememberedDeck = null
        rememberedDeckReadError = "No pudimos recuperar el último mazo. Selecciónalo para continuar."
    }
    // With no decks at all, selected ends up null.
    val availableDeckIds = state.value.decks.map { it.deck.id }
    // Fall back to the first deck when the remembered one is missing or no longer exists.
    val selected =
        rememberedDeck.takeIf { it in availableDeckIds } ?: availableDeckIds.firstOrNull()
    val input = state.value.cardInput.copy(deckId = selected)
    change(
        state.value.copy(
            cardInput = input,
            cardInputInitial = input,
            busy = false,
            message = rememberedDeckReadError,
        )
    )
}
