/*
 * Stores flashcards in the Room database, offering a live per-deck card stream plus save and
 * delete. Save validates the input, then does every check and write in one transaction: the deck
 * must exist, an edited card must exist and be free of open study-session reservations, and
 * probable duplicates are refused unless allowed. Delete uses the same reservation guard.
 * Timestamps come from the given clock and schedule dates from the given zone.
 */
package dev.melvetix.repika.data

import androidx.room.withTransaction
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.toDomain
import dev.melvetix.repika.data.local.toEntity
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.CollectionValidation
import dev.melvetix.repika.domain.Flashcard
import dev.melvetix.repika.domain.MissingCollectionItem
import dev.melvetix.repika.domain.ProbableDuplicate
import dev.melvetix.repika.domain.normalizedText
import dev.melvetix.repika.domain.review.ReviewEngine
import java.time.Clock
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomFlashcardRepository(
    private val db: RepikaDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) : FlashcardRepository {
    /**
     * Each emission from the DAO is mapped row by row into domain flashcards.
     */
    override fun observeCards(deckId: UUID): Flow<List<Flashcard>> = db.flashcardDao().observeCards(deckId.toString()).map { it.map { row -> row.toDomain() } }

    override suspend fun save(id: UUID?, input: CardInput, allowDuplicate: Boolean): UUID {
        input.validate()
        return db.withTransaction {
            val deckId = input.deckId!!
            if (db.deckDao().get(deckId.toString()) == null) throw MissingCollectionItem()
            // A non-null id with no stored row throws instead of creating a card under that id.
            val existing = id?.let { db.flashcardDao().get(it.toString()) ?: throw MissingCollectionItem() }
            if (id != null && db.studyDao().reservations(id.toString()) > 0) {
                throw CollectionValidation("Termina o abandona la sesión abierta antes de editar esta tarjeta.")
            }
            val cardId = id ?: UUID.randomUUID()
            // The front text is normalized before matching, and the card's own id is passed along
            // with it.
            val duplicates = db.flashcardDao().probableDuplicates(deckId.toString(), input.frontText.normalizedText(), cardId.toString())
            // The exception carries the matching cards as domain objects.
            if (!allowDuplicate && duplicates.isNotEmpty()) throw ProbableDuplicate(duplicates.map { it.toDomain() })
            val now = clock.instant()
            // On edit, createdAt is kept from the stored card and only updatedAt becomes now.
            // Blank examples are dropped, so ["a", " "] is stored as ["a"].
            val card = Flashcard(cardId, deckId, input.frontText, input.backText, input.examples.filter(String::isNotBlank), existing?.toDomain()?.createdAt ?: now, now)
            if (existing == null) {
                db.flashcardDao().insert(card.toEntity())
                // New cards start with a fresh review schedule dated in the local zone.
                db.studyDao().initialize(ReviewEngine.initialState(cardId, now.atZone(zone).toLocalDate()).toEntity())
            } else {
                db.flashcardDao().update(card.toEntity())
            }
            cardId
        }
    }

    override suspend fun delete(id: UUID) {
        db.withTransaction {
            if (db.studyDao().reservations(id.toString()) > 0) throw CollectionValidation("Termina o abandona la sesión abierta antes de eliminar esta tarjeta.")
            // The DAO's result is treated as an affected-row count, so zero means no card had this
            // id.
            if (db.flashcardDao().delete(id.toString()) == 0) throw MissingCollectionItem()
        }
    }
}
