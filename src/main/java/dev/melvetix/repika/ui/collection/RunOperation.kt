package dev.melvetix.repika.ui.collection

import dev.melvetix.repika.domain.CollectionValidation
import dev.melvetix.repika.domain.DeckCountChanged
import dev.melvetix.repika.domain.DuplicateDeckName
import dev.melvetix.repika.domain.MissingCollectionItem
import dev.melvetix.repika.domain.ProbableDuplicate
import java.util.concurrent.CancellationException

/**
 * Runs a write, turning the known domain failures into UI state and always releasing the
 * busy flag afterwards.
 */
internal suspend fun CollectionViewModel.runOperation(action: suspend () -> Unit) {
    try {
        action()
    } catch (e: CancellationException) {
        // Rethrown so cancellation skips the failure messages; finally still clears busy.
        throw e
    } catch (duplicate: ProbableDuplicate) {
        mutableState.value =
            state.value.copy(
                duplicates = duplicate.matches,
            )
    } catch (changed: DeckCountChanged) {
        // The count is refreshed only while a deck delete prompt is open; any other prompt becomes
        // null.
        val prompt = state.value.deletePrompt as? DeletePrompt.Deck
        val refreshed = prompt?.copy(count = changed.count)
        mutableState.value =
            state.value.copy(
                message = changed.message,
                deletePrompt = refreshed,
            )
    } catch (e: Exception) {
        // Only domain errors carry a message meant for the user.
        val safe =
            when (e) {
                is CollectionValidation -> e.message
                is DuplicateDeckName -> e.message
                is MissingCollectionItem -> e.message
                else ->
                    "No pudimos completar la operación. Tus cambios siguen aquí; intenta de nuevo."
            }
        mutableState.value =
            state.value.copy(
                message = safe,
                duplicates = emptyList(),
            )
    } finally {
        // Runs after success or any catch, rereading state so the updates above are kept.
        mutableState.value =
            state.value.copy(
                busy = false,
            )
    }
}
