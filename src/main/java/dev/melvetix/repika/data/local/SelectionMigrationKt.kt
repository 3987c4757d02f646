/*
 * Schema migration 3 to 4 that adds selection fields to sessions, records each session card's deck
 * and creates deck_review_states. The order matters: columns are added, then filled from existing
 * rows, and the per-row cursor loops run last. The zone parameter is used only for deck creation
 * dates.
 */
package dev.melvetix.repika.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.time.Instant
import java.time.ZoneId

fun selectionMigration(zone: ZoneId) = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN context TEXT NOT NULL DEFAULT 'LEGACY'")
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN selectionDate TEXT")
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN cardLimit INTEGER NOT NULL DEFAULT 20")
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN deckReviewDays INTEGER NOT NULL DEFAULT 7")
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN scopeDeckId TEXT")
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN preparedSlot INTEGER")
        // SQLite treats NULLs as distinct in a unique index, so only sessions that have a
        // preparedSlot are held to one per slot.
        db.execSQL("CREATE UNIQUE INDEX index_study_sessions_preparedSlot ON study_sessions(preparedSlot)")
        db.execSQL("CREATE INDEX index_review_logs_originalCardId_attemptNumber ON review_logs(originalCardId, attemptNumber)")
        db.execSQL("ALTER TABLE session_cards ADD COLUMN originalDeckId TEXT")
        // If the flashcard row is gone, the subquery gives NULL and originalDeckId stays NULL.
        db.execSQL("UPDATE session_cards SET originalDeckId=(SELECT deckId FROM flashcards WHERE flashcards.id=session_cards.flashcardId)")
        db.execSQL("UPDATE study_sessions SET context='FREE' WHERE mode='FREE'")
        // The limit is at least 20 or the session's card count: 25 cards give 25, 5 cards give 20.
        db.execSQL("UPDATE study_sessions SET cardLimit=MAX(20, (SELECT COUNT(*) FROM session_cards WHERE sessionId=study_sessions.id))")
        db.query("SELECT id, startedAt, zoneId FROM study_sessions").use { rows ->
            while (rows.moveToNext()) {
                // Each session's date uses its own stored zoneId rather than the migration zone;
                // an unknown zone id throws and fails the migration.
                val date = Instant.ofEpochMilli(rows.getLong(1)).atZone(ZoneId.of(rows.getString(2))).toLocalDate()
                db.execSQL("UPDATE study_sessions SET selectionDate=? WHERE id=?", arrayOf(date.toString(), rows.getString(0)))
            }
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS deck_review_states (deckId TEXT NOT NULL PRIMARY KEY, lastCompletedOn TEXT, nextReviewDate TEXT NOT NULL, FOREIGN KEY(deckId) REFERENCES decks(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
        db.execSQL("CREATE INDEX index_deck_review_states_nextReviewDate ON deck_review_states(nextReviewDate)")
        db.query("SELECT id, createdAt FROM decks").use { rows ->
            while (rows.moveToNext()) {
                // Decks store no zone, so the migration zone decides their creation date.
                val created = Instant.ofEpochMilli(rows.getLong(1)).atZone(zone).toLocalDate()
                // Each existing deck is first due on its creation date, so it is already due;
                // INSERT OR IGNORE skips decks that already have a state row.
                db.execSQL("INSERT OR IGNORE INTO deck_review_states VALUES (?, NULL, ?)", arrayOf(rows.getString(0), created.toString()))
            }
        }
    }
}
