/*
 * Declares per-deck card storage: a flow of one deck's cards, plus suspending save, which can
 * allow duplicates, and delete.
 */
package dev.melvetix.repika.data

import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.Flashcard
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface FlashcardRepository {
    fun observeCards(deckId: UUID): Flow<List<Flashcard>>
    suspend fun save(id: UUID?, input: CardInput, allowDuplicate: Boolean): UUID
    suspend fun delete(id: UUID)
}
