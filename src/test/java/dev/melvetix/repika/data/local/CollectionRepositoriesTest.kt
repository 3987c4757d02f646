/*
 * Exercises the Room deck and flashcard repositories against an in-memory database, checking each
 * refusal they raise as a typed exception and the rows they leave behind. Both repositories share
 * one database and a clock fixed at 23:30 UTC on 10 March, and the card repository dates schedules
 * in Madrid time. openSessionOn writes an active study session straight through the study DAO,
 * which shows that a session in progress blocks edits and deletions of its cards and decks until
 * it is completed. fails runs a suspending call and returns the exception it must throw, so fields
 * such as count and matches can be checked.
 */
package dev.melvetix.repika.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.CollectionValidation
import dev.melvetix.repika.domain.DeckCountChanged
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.DuplicateDeckName
import dev.melvetix.repika.domain.MissingCollectionItem
import dev.melvetix.repika.domain.ProbableDuplicate
import dev.melvetix.repika.domain.review.ReviewEngine
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionRepositoriesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own empty database;
     * close() releases it afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), RepikaDatabase::class.java).build()
    /**
     * 23:30 UTC falls on a different calendar day in Madrid, which lets the card test tell which
     * zone dates the schedule.
     */
    private val created = Instant.parse("2024-03-10T23:30:00Z")
    private val decks = RoomDeckRepository(db, Clock.fixed(created, ZoneOffset.UTC))
    private val cards = RoomFlashcardRepository(db, Clock.fixed(created, ZoneOffset.UTC), ZoneId.of("Europe/Madrid"))

    @After
    fun close() = db.close()

    @Test
    fun deckIsCreatedEditedAndDeletedWithItsRefusals(): Unit = runBlocking {
        fails<CollectionValidation> { decks.save(null, DeckInput(name = " ")) }
        // The deck id returned here is reused for the edit, the card and the deletion below.
        val id = decks.save(null, DeckInput("Inglés", " ", "en", ""))
        // The duplicate check ignores surrounding spaces and letter case, including the accented
        // É.
        fails<DuplicateDeckName> { decks.save(null, DeckInput(name = "  INGLÉS ")) }
        fails<MissingCollectionItem> { decks.save(UUID.randomUUID(), DeckInput(name = "Otro")) }

        val later = Instant.parse("2024-03-12T08:00:00Z")
        // A second repository with a later clock moves updatedAt while createdAt stays; a
        // case-only rename of the same deck is not a duplicate of itself.
        RoomDeckRepository(db, Clock.fixed(later, ZoneOffset.UTC)).save(id, DeckInput("inglés", "Nivel A1"))
        val summary = decks.observeDecks().first().single()
        // The edit replaces every field: the languages it leaves out come back null.
        assertEquals(listOf("inglés", "Nivel A1", null, null), summary.deck.run { listOf(name, description, sourceLanguage, targetLanguage) })
        assertEquals(created to later, summary.deck.createdAt to summary.deck.updatedAt)

        val card = cards.save(null, CardInput(id, "dog", "perro"), false)
        assertEquals(1, decks.observeDecks().first().single().cardCount)
        // delete takes the card count the caller expects; 0 against a real count of 1 is refused,
        // and the exception carries the actual count.
        assertEquals(1, fails<DeckCountChanged> { decks.delete(id, 0) }.count)
        val session = openSessionOn(card, id)
        // With the deck's card in an active session, deletion is refused even with the right
        // count.
        fails<CollectionValidation> { decks.delete(id, 1) }
        // A completed session with no active slot no longer holds the deck.
        db.studyDao().updateSession(session.copy(status = "COMPLETED", activeSlot = null))
        decks.delete(id, 1)
        assertEquals(emptyList<Any>(), decks.observeDecks().first())
        // Deleting the deck removed its cards as well.
        assertEquals(0, db.flashcardDao().count(id.toString()))
    }

    @Test
    fun cardIsCreatedEditedAndDeletedWithDuplicateReport(): Unit = runBlocking {
        val deck = decks.save(null, DeckInput("Inglés"))
        fails<CollectionValidation> { cards.save(null, CardInput(deck, " ", "perro"), false) }
        // The front keeps its double space, and the blank second example is dropped (checked two
        // lines below).
        val first = cards.save(null, CardInput(deck, "Hello  World", "Hola mundo", listOf("Hello world!", " ")), false)
        // 23:30 UTC is already the 11th in Madrid, the zone the schedule is dated in.
        assertEquals(ReviewEngine.initialState(first, LocalDate.of(2024, 3, 11)), db.studyDao().state(first.toString())!!.toDomain())
        assertEquals(listOf("Hello world!"), cards.observeCards(deck).first().single().examples)

        val duplicate = CardInput(deck, "hello world", "Hola")
        // "hello world" matches "Hello  World", so the match ignores case and repeated spaces; the
        // exception lists the matching card.
        assertEquals(listOf(first), fails<ProbableDuplicate> { cards.save(null, duplicate, false) }.matches.map { it.id })
        // Passing true as the last argument stores the card despite the probable duplicate.
        val second = cards.save(null, duplicate, true)
        cards.save(second, duplicate.copy(frontText = "Goodbye"), false)
        // The stored front keeps its original spacing; only the comparison normalises it.
        assertEquals(listOf("Goodbye", "Hello  World"), cards.observeCards(deck).first().map { it.frontText }.sorted())

        openSessionOn(first, deck)
        // Once a card is in an active session, both editing and deleting it are refused.
        fails<CollectionValidation> { cards.save(first, CardInput(deck, "Hi", "Hola"), false) }
        fails<CollectionValidation> { cards.delete(first) }
        cards.delete(second)
        // Deleting a card also removes its review state.
        assertNull(db.studyDao().state(second.toString()))
        // A second deletion of the same id reports it missing instead of passing silently.
        fails<MissingCollectionItem> { cards.delete(second) }
    }

    /**
     * Inserts an ACTIVE session holding one card from the given deck and returns it, so a caller
     * can later mark it completed.
     */
    private suspend fun openSessionOn(card: UUID, deck: UUID): StudySessionEntity {
        val session = StudySessionEntity(
            UUID.randomUUID().toString(), "SCHEDULED", "ACTIVE", "FREQUENT_7", "UTC", 0, null, 1, 1,
            "CLASSIC", "[]", "SMART", "2024-03-10", 10, 7, null, null,
        )
        db.studyDao().insertSession(session)
        db.studyDao().insertCards(listOf(SessionCardEntity(session.id, "$card", "$card", 0, 0, "f", "b", emptyList(), 0, null, null, null, false, false, "$deck")))
        return session
    }
}

/**
 * assertThrows takes a plain block, so runBlocking bridges the suspending call; reified T supplies
 * the class and the caught exception is returned for further checks.
 */
private inline fun <reified T : Throwable> fails(noinline block: suspend () -> Unit): T =
    assertThrows(T::class.java) { runBlocking { block() } }
