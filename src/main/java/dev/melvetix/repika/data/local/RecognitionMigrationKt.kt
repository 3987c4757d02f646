/*
 * Room migration from schema 2 to 3 that adds evaluation-method storage and per-attempt question
 * rows.
 */
package dev.melvetix.repika.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val recognitionMigration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Added NOT NULL columns need defaults: existing sessions and logs become CLASSIC, and
        // pools become '[]', which decodePool reads as an empty list.
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN evaluationMethod TEXT NOT NULL DEFAULT 'CLASSIC'")
        db.execSQL("ALTER TABLE study_sessions ADD COLUMN choicePoolJson TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE review_logs ADD COLUMN evaluationMethod TEXT NOT NULL DEFAULT 'CLASSIC'")
        db.execSQL("ALTER TABLE review_logs ADD COLUMN selectedOptionId TEXT")
        // One question row per card attempt; deleting the session card cascades to its questions.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS study_questions (" +
                "sessionId TEXT NOT NULL, originalCardId TEXT NOT NULL, attemptNumber INTEGER NOT NULL, " +
                "evaluationMethod TEXT NOT NULL, optionsJson TEXT NOT NULL, correctOptionId TEXT, " +
                "selectedOptionId TEXT, result TEXT, continued INTEGER NOT NULL, PRIMARY KEY(sessionId, originalCardId, attemptNumber), " +
                "FOREIGN KEY(sessionId, originalCardId) REFERENCES session_cards(sessionId, originalCardId) ON UPDATE NO ACTION ON DELETE CASCADE)"
        )
    }
}
