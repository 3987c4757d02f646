/*
 * Stores decks in Room, turning database rows into domain decks and back. Reads stream deck
 * summaries with card counts. Saves and deletes each run inside one database transaction, so a
 * check that throws leaves nothing changed. Deletion goes ahead only if the card count the caller
 * confirmed still matches and no study reservation holds the deck.
 */
package dev.melvetix.repika.data

import androidx.room.withTransaction
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.toDomain
import dev.melvetix.repika.data.local.toEntity
import dev.melvetix.repika.domain.CollectionValidation
import dev.melvetix.repika.domain.Deck
import dev.melvetix.repika.domain.DeckCountChanged
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.DuplicateDeckName
import dev.melvetix.repika.domain.MissingCollectionItem
import dev.melvetix.repika.domain.normalizedText
import java.time.Clock
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomDeckRepository(
    private val db: RepikaDatabase,
    private val clock: Clock = Clock.systemUTC(),
) : DeckRepository {
    override fun observeDecks(): Flow<List<DeckSummary>> =
        db.deckDao().observeDecks().map { rows -> rows.map { DeckSummary(it.deck.toDomain(), it.cardCount) } }

    /**
     * A null id creates a deck with a fresh random UUID. A non-null id must name an existing deck,
     * or MissingCollectionItem is thrown.
     */
    override suspend fun save(id: UUID?, input: DeckInput): UUID {
        input.validate()
        return db.withTransaction {
            val existing = id?.let {
                db.deckDao().get(it.toString()) ?: throw MissingCollectionItem()
            }
            val stableId = id ?: UUID.randomUUID()
            // The name is checked in its normalized form, inside the same transaction as the write
            // that follows.
            if (db.deckDao().duplicate(input.name.normalizedText(), stableId.toString()) != null) {
                throw DuplicateDeckName()
            }
            val now = clock.instant()
            // Blank optional texts are stored as null. An update keeps the existing createdAt, and
            // updatedAt is always now, so a new deck gets equal timestamps.
            val deck = Deck(
                stableId,
                input.name,
                input.description.ifBlank { null },
                input.sourceLanguage.ifBlank { null },
                input.targetLanguage.ifBlank { null },
                existing?.toDomain()?.createdAt ?: now,
                now,
            )
            if (existing == null) db.deckDao().insert(deck.toEntity())
            else db.deckDao().update(deck.toEntity())
            stableId
        }
    }

    override suspend fun delete(id: UUID, confirmedCardCount: Int) {
        db.withTransaction {
            db.deckDao().get(id.toString()) ?: throw MissingCollectionItem()
            // The caller must have confirmed the deck's current card count.
            val currentCards = db.flashcardDao().count(id.toString())
            // For example, if the caller confirmed 12 cards and 13 exist now, DeckCountChanged(13)
            // is thrown and nothing is deleted.
            if (currentCards != confirmedCardCount) throw DeckCountChanged(currentCards)
            if (db.studyDao().deckReservations(id.toString()) > 0) {
                throw CollectionValidation("Termina o abandona la sesión abierta antes de eliminar este mazo.")
            }
            // The deck's cards are removed before the deck row.
            db.flashcardDao().deleteByDeck(id.toString())
            db.deckDao().delete(id.toString())
        }
    }
}
