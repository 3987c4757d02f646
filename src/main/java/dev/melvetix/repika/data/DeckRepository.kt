/*
 * Declares deck storage as a flow of deck summaries plus suspending save and delete calls keyed by
 * UUID.
 */
package dev.melvetix.repika.data

import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.DeckSummary
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface DeckRepository {
    fun observeDecks(): Flow<List<DeckSummary>>
    suspend fun save(id: UUID?, input: DeckInput): UUID
    suspend fun delete(id: UUID, confirmedCardCount: Int)
}
