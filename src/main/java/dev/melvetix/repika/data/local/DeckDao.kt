package dev.melvetix.repika.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DeckDao {
    /** Decks in name order, each with its number of cards (0 for an empty deck). */
    @Query(
        """
        SELECT d.*, COUNT(f.id) AS cardCount FROM decks d
        LEFT JOIN flashcards f ON f.deckId = d.id
        GROUP BY d.id ORDER BY d.normalizedName, d.id
        """
    )
    fun observeDecks(): Flow<List<DeckCountRow>>

    @Query("SELECT * FROM decks WHERE id = :id")
    suspend fun get(id: String): DeckEntity?

    /** The id of another deck with the same normalized name, or null. */
    @Query("SELECT id FROM decks WHERE normalizedName = :normalizedName AND id != :exceptId LIMIT 1")
    suspend fun duplicate(normalizedName: String, exceptId: String): String?

    @Insert
    suspend fun insert(deck: DeckEntity)

    @Update
    suspend fun update(deck: DeckEntity)

    @Query("DELETE FROM decks WHERE id = :id")
    suspend fun delete(id: String)
}
