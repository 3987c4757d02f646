/*
 * Reads and writes flashcard rows by their string ids, with per-deck counts, a live list and a
 * duplicate lookup on the stored normalized front.
 */
package dev.melvetix.repika.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface FlashcardDao {

    @Insert
    suspend fun insert(card: FlashcardEntity)

    /** Returns the number of updated rows. */
    @Update
    suspend fun update(card: FlashcardEntity): Int

    @Query("SELECT * FROM flashcards WHERE id = :id")
    suspend fun get(id: String): FlashcardEntity?

    @Query("SELECT COUNT(*) FROM flashcards WHERE deckId = :deckId")
    suspend fun count(deckId: String): Int

    /**
     * Newest first, and id breaks ties between cards created in the same millisecond.
     */
    @Query(
        """
        SELECT * FROM flashcards
        WHERE deckId = :deckId
        ORDER BY createdAt DESC, id DESC
        """
    )
    fun observeCards(deckId: String): Flow<List<FlashcardEntity>>

    @Query("SELECT * FROM flashcards WHERE deckId IN (:ids)")
    suspend fun inDecks(ids: List<String>): List<FlashcardEntity>

    /**
     * The caller must pass an already normalized front. exceptId keeps a card being edited from
     * matching itself, and the oldest match comes first.
     */
    @Query(
        """
        SELECT * FROM flashcards
        WHERE deckId = :deckId AND normalizedFront = :front AND id != :exceptId
        ORDER BY createdAt ASC, id ASC
        """
    )
    suspend fun probableDuplicates(deckId: String, front: String, exceptId: String): List<FlashcardEntity>

    /** Returns the number of deleted rows (0 when the card no longer exists). */
    @Query("DELETE FROM flashcards WHERE id = :id")
    suspend fun delete(id: String): Int

    /**
     * Unlike delete, this gives no row count, and the cascade on deck delete also removes these
     * rows.
     */
    @Query("DELETE FROM flashcards WHERE deckId = :deckId")
    suspend fun deleteByDeck(deckId: String)
}
