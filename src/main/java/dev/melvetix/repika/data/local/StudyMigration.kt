/*
 * Upgrades the Room database from version 1 to 2 by creating the review-state, study-session,
 * session-card and review-log tables with their indexes, then backfilling a review state for each
 * flashcard that lacks one. The captured zone is used only to turn each flashcard's stored
 * creation time into a local date. Table creation has to run before the backfill, because the
 * backfill query joins against review_states and inserts into it.
 */
package dev.melvetix.repika.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dev.melvetix.repika.domain.review.ReviewEngine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

/**
 * Each call builds a new Migration with the given zone. The IF NOT EXISTS clauses keep the
 * statements from failing where a table or index already exists.
 */
fun studyMigration(zone: ZoneId) = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS review_states (flashcardId TEXT NOT NULL PRIMARY KEY, createdOn TEXT NOT NULL, nextReviewDate TEXT NOT NULL, masteryStep INTEGER NOT NULL, totalScheduledCorrect INTEGER NOT NULL, totalScheduledFailed INTEGER NOT NULL, consecutiveSuccesses INTEGER NOT NULL, recentScheduledResults TEXT NOT NULL, lastScheduledReviewDate TEXT, lastMasteryAdvanceDate TEXT, difficultyScore REAL NOT NULL, needsReinforcement INTEGER NOT NULL, FOREIGN KEY(flashcardId) REFERENCES flashcards(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_review_states_nextReviewDate ON review_states(nextReviewDate)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_review_states_needsReinforcement ON review_states(needsReinforcement)")
        db.execSQL("CREATE TABLE IF NOT EXISTS study_sessions (id TEXT NOT NULL PRIMARY KEY, mode TEXT NOT NULL, status TEXT NOT NULL, profile TEXT NOT NULL, zoneId TEXT NOT NULL, startedAt INTEGER NOT NULL, finishedAt INTEGER, seed INTEGER NOT NULL, activeSlot INTEGER)")
        // SQLite treats NULLs as distinct in a unique index, so any number of sessions may have a
        // null activeSlot, but each non-null slot value can belong to only one session.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_study_sessions_activeSlot ON study_sessions(activeSlot)")
        // Session cards keep their own copy of the front, back and example text. Deleting a
        // flashcard sets the link to null instead of removing the row, so a session still has its
        // cards after the source card is gone.
        db.execSQL("CREATE TABLE IF NOT EXISTS session_cards (sessionId TEXT NOT NULL, originalCardId TEXT NOT NULL, flashcardId TEXT, originalPosition INTEGER NOT NULL, queuePosition INTEGER NOT NULL, frontText TEXT NOT NULL, backText TEXT NOT NULL, examples TEXT NOT NULL, attemptsCompleted INTEGER NOT NULL, firstResult TEXT, firstAttemptOn TEXT, lastResult TEXT, revealed INTEGER NOT NULL, finished INTEGER NOT NULL, PRIMARY KEY(sessionId, originalCardId), FOREIGN KEY(sessionId) REFERENCES study_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(flashcardId) REFERENCES flashcards(id) ON UPDATE NO ACTION ON DELETE SET NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_session_cards_flashcardId ON session_cards(flashcardId)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_session_cards_sessionId_queuePosition ON session_cards(sessionId, queuePosition)")
        // RESTRICT blocks deleting a session that still has review logs, while its session_cards
        // would cascade.
        db.execSQL("CREATE TABLE IF NOT EXISTS review_logs (id TEXT NOT NULL PRIMARY KEY, sessionId TEXT NOT NULL, originalCardId TEXT NOT NULL, flashcardId TEXT, mode TEXT NOT NULL, result TEXT NOT NULL, attemptNumber INTEGER NOT NULL, reviewedAt INTEGER NOT NULL, reviewedOn TEXT NOT NULL, zoneId TEXT NOT NULL, FOREIGN KEY(sessionId) REFERENCES study_sessions(id) ON UPDATE NO ACTION ON DELETE RESTRICT, FOREIGN KEY(flashcardId) REFERENCES flashcards(id) ON UPDATE NO ACTION ON DELETE SET NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_review_logs_flashcardId ON review_logs(flashcardId)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_review_logs_reviewedOn ON review_logs(reviewedOn)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_review_logs_sessionId_originalCardId_attemptNumber ON review_logs(sessionId, originalCardId, attemptNumber)")
        // Create an initial review state for every flashcard that does not have one yet.
        db.query("SELECT f.id, f.createdAt FROM flashcards f LEFT JOIN review_states r ON r.flashcardId=f.id WHERE r.flashcardId IS NULL").use { cursor ->
            while (cursor.moveToNext()) {
                // createdAt is read as epoch milliseconds and converted to a date in the captured
                // zone. For example, 23:30 UTC falls on the next calendar day in a UTC+02:00 zone.
                val entity = ReviewEngine.initialState(
                    flashcardId = UUID.fromString(cursor.getString(0)),
                    createdOn = Instant.ofEpochMilli(cursor.getLong(1)).atZone(zone).toLocalDate()
                ).toEntity()
                // INSERT OR IGNORE skips any flashcard that already has a state. Whatever the
                // entity holds, both last-review dates are written as null and needsReinforcement
                // as 0, and the result list is stored as encoded text.
                db.execSQL(
                    "INSERT OR IGNORE INTO review_states " +
                        "(flashcardId,createdOn,nextReviewDate,masteryStep,totalScheduledCorrect," +
                        "totalScheduledFailed,consecutiveSuccesses,recentScheduledResults," +
                        "lastScheduledReviewDate,lastMasteryAdvanceDate,difficultyScore," +
                        "needsReinforcement) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                    arrayOf<Any?>(
                        entity.flashcardId, entity.createdOn, entity.nextReviewDate,
                        entity.masteryStep, entity.totalScheduledCorrect,
                        entity.totalScheduledFailed, entity.consecutiveSuccesses,
                        ExampleConverters().encode(entity.recentScheduledResults),
                        null, null, entity.difficultyScore, 0
                    )
                )
            }
        }
    }
}
