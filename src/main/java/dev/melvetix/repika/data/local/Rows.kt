/*
 * Holds query results as data classes, so rows compare and copy by value. Of the DAO code shown,
 * only DeckCountRow is built, from readDeck and the cardCount column. The other rows hold counts
 * as Long or Int, dates as String, and nullable fields for values that can be NULL.
 */
package dev.melvetix.repika.data.local

import androidx.room.Embedded

/** Query result rows. Constructor order follows the positional calls in the DAO implementations. */
data class DeckCountRow(@Embedded val deck: DeckEntity, val cardCount: Int)

data class DeckStudyCounts(val deckId: String, val dueCount: Int, val difficultCount: Int)

/**
 * nextReviewDate and createdOn are String because review_states stores these dates as TEXT.
 */
data class SelectionRow(
    val id: String,
    val deckId: String,
    val score: Double,
    val nextReviewDate: String,
    val createdOn: String,
    val createdAt: Long,
)

data class ExposureRow(
    val cardId: String,
    val evaluations: Long,
    val scheduledEvaluations: Long,
    val lastEvaluatedAt: Long?,
    val lastScheduledAt: Long?,
)

data class AttemptTotalsRow(
    val mode: String,
    val firstAttempts: Long,
    val firstCorrect: Long,
    val firstFailed: Long,
    val recoveries: Long,
    val distinctCards: Long,
)

data class CurrentCountsRow(val needsReinforcement: Long, val dueCards: Long)

data class CompletionRow(val id: String, val finishedAt: Long, val zoneId: String)

data class ActivityRow(
    val reviewedOn: String,
    val cardEvaluations: Long,
    val distinctCards: Long,
    val attempts: Long,
    val firstCorrect: Long,
    val firstAttempts: Long,
)

/**
 * finishedAt is nullable, matching the nullable study_sessions.finishedAt column, while zoneId,
 * context, mode, status and evaluationMethod are NOT NULL columns there.
 */
data class HistoryRow(
    val id: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val zoneId: String,
    val context: String,
    val mode: String,
    val status: String,
    val evaluationMethod: String,
    val firstMethods: String?,
    val secondMethods: String?,
    val participants: Long,
    val evaluatedCards: Long,
    val loggedFirstAttempts: Long,
    val firstCorrect: Long,
    val firstFailed: Long,
    val recoveries: Long,
)

/**
 * originalDeckId is nullable like session_cards.originalDeckId, and currentName is nullable as
 * well.
 */
data class HistoryDeckRow(val sessionId: String, val originalDeckId: String?, val currentName: String?)

/**
 * flashcardId is nullable because a session_cards row stays after its flashcard is deleted, and
 * flashcardId is then set to NULL.
 */
data class HistoricalCardRow(
    val originalCardId: String,
    val frontText: String,
    val backText: String,
    val flashcardId: String?,
    val originalDeckId: String?,
    val currentDeckName: String?,
    val firstResult: String?,
    val secondResult: String?,
    val attemptsCompleted: Int,
    val firstLogged: Boolean,
    val secondLogged: Boolean,
    val firstMethod: String?,
    val secondMethod: String?,
    val firstAt: Long?,
    val secondAt: Long?,
    val examples: List<String>,
)

/**
 * needsReinforcement is a Boolean here, while review_states stores it as INTEGER, so the code that
 * reads the row has to convert it.
 */
data class CardProgressRow(
    val id: String,
    val frontText: String,
    val backText: String,
    val deckName: String,
    val difficultyScore: Double,
    val totalScheduledCorrect: Long,
    val totalScheduledFailed: Long,
    val lastScheduledAt: Long?,
    val lastScheduledReviewDate: String?,
    val nextReviewDate: String,
    val needsReinforcement: Boolean,
    val examples: List<String>,
)
