/*
 * Defines the Room entities for review state, deck review, study sessions, session participants,
 * review logs and study questions, plus mappers between the review and session entities and their
 * domain types. Dates, UUIDs and enums are stored as text: LocalDate.toString gives the
 * year-month-day form, so these strings sort in date order, which the DAO's text comparisons
 * depend on. Foreign keys decide what survives a deletion. Review state cascades with its card,
 * participants cascade with their session, logs block session deletion, and card deletion nulls
 * the card links in participants and logs.
 */
package dev.melvetix.repika.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.ReviewState
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudySession

import java.time.LocalDate
import java.util.UUID

/**
 * Also stores difficultyScore and needsReinforcement, which the domain state exposes, so SQL can
 * filter on them without rebuilding the domain object.
 */
fun ReviewState.toEntity() = ReviewStateEntity(
    flashcardId = flashcardId.toString(),
    createdOn = createdOn.toString(),
    nextReviewDate = nextReviewDate.toString(),
    masteryStep = masteryStep,
    totalScheduledCorrect = totalScheduledCorrect,
    totalScheduledFailed = totalScheduledFailed,
    consecutiveSuccesses = consecutiveSuccesses,
    recentScheduledResults = recentScheduledResults.map { it.name },
    lastScheduledReviewDate = lastScheduledReviewDate?.toString(),
    lastMasteryAdvanceDate = lastMasteryAdvanceDate?.toString(),
    difficultyScore = difficultyScore,
    needsReinforcement = needsReinforcement,
)

/**
 * Throws if any stored UUID, date or enum name fails to parse.
 */
fun ReviewStateEntity.toDomain(): ReviewState {
    // The constructor takes no difficultyScore or needsReinforcement, so ReviewState supplies them
    // from the other fields.
    val state = ReviewState(
        flashcardId = UUID.fromString(flashcardId),
        createdOn = LocalDate.parse(createdOn),
        nextReviewDate = LocalDate.parse(nextReviewDate),
        masteryStep = masteryStep,
        totalScheduledCorrect = totalScheduledCorrect,
        totalScheduledFailed = totalScheduledFailed,
        consecutiveSuccesses = consecutiveSuccesses,
        recentScheduledResults = recentScheduledResults.map(ReviewResult::valueOf),
        lastScheduledReviewDate = lastScheduledReviewDate?.let(LocalDate::parse),
        lastMasteryAdvanceDate = lastMasteryAdvanceDate?.let(LocalDate::parse),
    )
    // Compares the recomputed values with the cached columns; Double equality is exact, so any
    // drift throws IllegalStateException rather than returning a state that disagrees with the
    // filters.
    check(state.difficultyScore == difficultyScore && state.needsReinforcement == needsReinforcement) { "Invalid review cache" }
    return state
}

/**
 * Only the listed fields reach the domain session; startedAt, finishedAt, seed, slots,
 * choicePoolJson, deckReviewDays and scopeDeckId stay in the entity. An unknown enum name makes
 * valueOf throw.
 */
fun StudySessionEntity.toDomain() = StudySession(
    id = UUID.fromString(id),
    mode = ReviewMode.valueOf(mode),
    status = SessionStatus.valueOf(status),
    profile = ReviewProfile.valueOf(profile),
    zoneId = zoneId,
    evaluationMethod = EvaluationMethod.valueOf(evaluationMethod),
    context = StudyContext.valueOf(context),
    selectionDate = selectionDate?.let(LocalDate::parse),
    cardLimit = cardLimit,
)

/**
 * Deleting a card removes its review state, and the two indices back queries that filter on due
 * date and reinforcement.
 */
@Entity(
    tableName = "review_states",
    foreignKeys = [ForeignKey(entity = FlashcardEntity::class, parentColumns = ["id"], childColumns = ["flashcardId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("nextReviewDate"), Index("needsReinforcement")],
)
data class ReviewStateEntity(
    @PrimaryKey val flashcardId: String,
    val createdOn: String,
    val nextReviewDate: String,
    val masteryStep: Int,
    val totalScheduledCorrect: Long,
    val totalScheduledFailed: Long,
    val consecutiveSuccesses: Long,
    val recentScheduledResults: List<String>,
    val lastScheduledReviewDate: String?,
    val lastMasteryAdvanceDate: String?,
    val difficultyScore: Double,
    val needsReinforcement: Boolean,
)

@Entity(
    tableName = "deck_review_states",
    foreignKeys = [ForeignKey(entity = DeckEntity::class, parentColumns = ["id"], childColumns = ["deckId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("nextReviewDate")],
)
/**
 * deckId as primary key allows one review row per deck, and the row goes away with its deck.
 */
data class DeckReviewEntity(
    @PrimaryKey val deckId: String,
    val lastCompletedOn: String?,
    val nextReviewDate: String,
)

/** activeSlot is 1 while ACTIVE or PAUSED and preparedSlot is 1 while PREPARED; both are null otherwise. */
@Entity(
    tableName = "study_sessions",
    indices = [Index("activeSlot", unique = true), Index("preparedSlot", unique = true)],
)
/**
 * SQLite lets many NULLs share a unique index, so each slot index allows at most one row with
 * value 1. The column defaults apply only to SQL that omits those columns, since Room's own
 * inserts always supply every field.
 */
data class StudySessionEntity(
    @PrimaryKey val id: String,
    val mode: String,
    val status: String,
    val profile: String,
    val zoneId: String,
    val startedAt: Long,
    val finishedAt: Long?,
    val seed: Long,
    val activeSlot: Int?,
    @ColumnInfo(defaultValue = "'CLASSIC'") val evaluationMethod: String,
    @ColumnInfo(defaultValue = "'[]'") val choicePoolJson: String,
    @ColumnInfo(defaultValue = "'LEGACY'") val context: String,
    val selectionDate: String?,
    @ColumnInfo(defaultValue = "20") val cardLimit: Int,
    @ColumnInfo(defaultValue = "7") val deckReviewDays: Int,
    val scopeDeckId: String?,
    val preparedSlot: Int?,
)

/**
 * Keyed by session and original card id, so a card appears at most once per session. The unique
 * index keeps two participants of one session from sharing a queuePosition.
 */
@Entity(
    tableName = "session_cards",
    primaryKeys = ["sessionId", "originalCardId"],
    foreignKeys = [
        ForeignKey(entity = StudySessionEntity::class, parentColumns = ["id"], childColumns = ["sessionId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = FlashcardEntity::class, parentColumns = ["id"], childColumns = ["flashcardId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [Index("flashcardId"), Index("sessionId", "queuePosition", unique = true)],
)
/**
 * frontText, backText and examples are kept in the row, so a participant still has its content
 * after flashcardId is set to null when the card is deleted.
 */
data class SessionCardEntity(
    val sessionId: String,
    val originalCardId: String,
    val flashcardId: String?,
    val originalPosition: Int,
    val queuePosition: Long,
    val frontText: String,
    val backText: String,
    val examples: List<String>,
    val attemptsCompleted: Int,
    val firstResult: String?,
    val firstAttemptOn: String?,
    val lastResult: String?,
    val revealed: Boolean,
    val finished: Boolean,
    val originalDeckId: String?,
)

/**
 * RESTRICT stops a session from being deleted while it has logs. The unique index allows one log
 * per card and attempt in a session.
 */
@Entity(
    tableName = "review_logs",
    foreignKeys = [
        ForeignKey(entity = StudySessionEntity::class, parentColumns = ["id"], childColumns = ["sessionId"], onDelete = ForeignKey.RESTRICT),
        ForeignKey(entity = FlashcardEntity::class, parentColumns = ["id"], childColumns = ["flashcardId"], onDelete = ForeignKey.SET_NULL),
    ],
    indices = [
        Index("flashcardId"), Index("reviewedOn"),
        Index("sessionId", "originalCardId", "attemptNumber", unique = true), Index("originalCardId", "attemptNumber"),
    ],
)
/**
 * originalCardId keeps the card link after flashcardId is set to null.
 */
data class ReviewLogEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val originalCardId: String,
    val flashcardId: String?,
    val mode: String,
    val result: String,
    val attemptNumber: Int,
    val reviewedAt: Long,
    val reviewedOn: String,
    val zoneId: String,
    @ColumnInfo(defaultValue = "'CLASSIC'") val evaluationMethod: String,
    val selectedOptionId: String?,
)

/**
 * The composite foreign key points at the participant's composite primary key, so removing a
 * participant also removes its questions.
 */
@Entity(
    tableName = "study_questions",
    primaryKeys = ["sessionId", "originalCardId", "attemptNumber"],
    foreignKeys = [
        ForeignKey(
            entity = SessionCardEntity::class, parentColumns = ["sessionId", "originalCardId"],
            childColumns = ["sessionId", "originalCardId"], onDelete = ForeignKey.CASCADE,
        ),
    ],
)
/**
 * One row exists per participant and attempt number, matching the primary key.
 */
data class StudyQuestionEntity(
    val sessionId: String,
    val originalCardId: String,
    val attemptNumber: Int,
    val evaluationMethod: String,
    val optionsJson: String,
    val correctOptionId: String?,
    val selectedOptionId: String?,
    val result: String?,
    val continued: Boolean,
)
