/*
 * Checks that databases built at schema versions 1, 2 and 3 open at the current version through
 * the registered migrations. Each old file is first written with the plain SQLite open helper
 * through createVersion, which builds version 1 by hand and reaches versions 2 and 3 by running
 * the same migrations on it before adding session rows. Room then opens the file with all three
 * migrations, and the test compares its table layout with a database Room created from scratch. It
 * also checks that the rows survived and that the fields the migrations add were filled in. All
 * migrations that take a zone are given UTC.
 */
package dev.melvetix.repika.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.domain.review.StudyContext
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * These random ids are shared between the rows createVersion writes and the assertions that
     * look them up.
     */
    private val deck = UUID.randomUUID().toString()
    private val card = UUID.randomUUID().toString()
    private val session = UUID.randomUUID().toString()

    // 2024-03-10T22:00:00Z, which is already the 11th in the session's zone.
    private val createdAt = 1710108000000L

    @Test
    fun versionsOneToThreeOpenAtFourThroughTheMigrations(): Unit = runBlocking {
        // Reference database: Room creates its tables from the current schema the first time
        // schema() opens it.
        val fresh = Room.databaseBuilder(context, RepikaDatabase::class.java, "repika-fresh.db").build()
        for (version in 1..3) {
            // Each version gets its own file so no run opens a database left by another.
            val name = "repika-v$version.db"
            // Opening and closing writableDatabase triggers onCreate and stamps the file with the
            // version number Room later reads to pick the migrations to run.
            FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(object : SupportSQLiteOpenHelper.Callback(version) {
                    override fun onCreate(db: SupportSQLiteDatabase) = createVersion(db, version)
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                }).build(),
            ).writableDatabase.close()

            val room = Room.databaseBuilder(context, RepikaDatabase::class.java, name)
                .addMigrations(studyMigration(ZoneOffset.UTC), recognitionMigration, selectionMigration(ZoneOffset.UTC))
                .build()
            // The migrated schema is the one a fresh database is created with.
            assertEquals(schema(fresh), schema(room))
            val created = LocalDate.of(2024, 3, 10)
            assertEquals(1, room.deckDao().observeDecks().first().single().cardCount)
            // createdOn is the 10th: with a UTC migration zone, 22:00 UTC stays on the same day.
            assertEquals(created.toString(), room.studyDao().state(card)!!.createdOn)
            assertEquals(created.toString(), room.studyDao().deckReview(deck)!!.nextReviewDate)
            // Version 1 has no study tables, so there is no session to check.
            if (version > 1) {
                val migrated = room.studyDao().session(session)!!.toDomain()
                // The selection date is the 11th, so the session's 22:00 UTC start is dated in its
                // own Asia/Tokyo zone rather than the migration's UTC; the FREE mode becomes the
                // FREE context and the card limit is filled with 20.
                assertEquals(listOf<Any?>(StudyContext.FREE, created.plusDays(1), 20), listOf(migrated.context, migrated.selectionDate, migrated.cardLimit))
                // The session card's original deck is filled from the deck of the card it points
                // to.
                assertEquals(deck, room.studyDao().cards(session).single().originalDeckId)
            }
            room.close()
        }
        fresh.close()
    }

    /**
     * TableInfo covers columns, foreign keys and indices; the fixed table order lets two lists be
     * compared with plain equality.
     */
    private fun schema(db: RepikaDatabase) = db.openHelper.writableDatabase.let { connection ->
        listOf("decks", "flashcards", "review_states", "deck_review_states", "study_sessions", "session_cards", "review_logs", "study_questions")
            .map { TableInfo.read(connection, it) }
    }

    // Version 1 holds decks and flashcards; later versions are what the migrations made of it.
    private fun createVersion(db: SupportSQLiteDatabase, version: Int) {
        db.execSQL("CREATE TABLE decks (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, normalizedName TEXT NOT NULL, description TEXT, sourceLanguage TEXT, targetLanguage TEXT, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE flashcards (id TEXT NOT NULL PRIMARY KEY, deckId TEXT NOT NULL, frontText TEXT NOT NULL, normalizedFront TEXT NOT NULL, backText TEXT NOT NULL, examples TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, FOREIGN KEY(deckId) REFERENCES decks(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
        db.execSQL("CREATE INDEX index_flashcards_deckId ON flashcards(deckId)")
        db.execSQL("INSERT INTO decks VALUES (?, 'Inglés', 'inglés', NULL, NULL, NULL, ?, ?)", arrayOf(deck, createdAt, createdAt))
        db.execSQL("INSERT INTO flashcards VALUES (?, ?, 'dog', 'dog', 'perro', '[]', ?, ?)", arrayOf(card, deck, createdAt, createdAt))
        // Version 1 stops at decks and flashcards.
        if (version == 1) return
        // Versions 2 and 3 are built by the migrations themselves, so the session inserts below
        // must match what those migrations create.
        studyMigration(ZoneOffset.UTC).migrate(db)
        if (version == 3) recognitionMigration.migrate(db)
        db.execSQL("INSERT INTO study_sessions (id, mode, status, profile, zoneId, startedAt, finishedAt, seed, activeSlot) VALUES (?, 'FREE', 'COMPLETED', 'FREQUENT_7', 'Asia/Tokyo', ?, ?, 1, NULL)", arrayOf(session, createdAt, createdAt))
        // Positional values fill every column the session_cards table has after these migrations.
        db.execSQL("INSERT INTO session_cards VALUES (?, ?, ?, 0, 0, 'dog', 'perro', '[]', 1, 'CORRECT', '2024-03-11', 'CORRECT', 1, 1)", arrayOf(session, card, card))
    }
}
