/*
 * Domain types for studying: a card's spaced-review state, the attempts one card gets in one
 * session, the event and decision a review produces, and the session, snapshot and multiple-choice
 * types the study screens use. Most are plain data. ReviewState derives its difficulty score from
 * its counters when it is built, and CardAttempts enforces at most two attempts through canAttempt
 * and record. ReviewProfile gives the doubling interval and the maximum gap.
 */
package dev.melvetix.repika.domain.review

import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/** Enum names are stored in the database, so the constants cannot be renamed. */
enum class ReviewMode { SCHEDULED, FREE }

enum class EvaluationMethod { CLASSIC, MULTIPLE_CHOICE }

enum class SessionStatus { PREPARED, ACTIVE, PAUSED, FINISHED, COMPLETED, ABANDONED }

enum class ReviewResult { CORRECT, INCORRECT }

enum class StudyContext { SMART, DECK, FREE, LEGACY }

/**
 * intervalFor grows as powers of two: step 0 gives 1 day and step 3 gives 8. Eight is already
 * above FREQUENT_7's maximum of 7, and it is the cap at this maximum that keeps the gap within it.
 */
enum class ReviewProfile(val maximumGapDays: Int) {
    FREQUENT_7(7),
    BALANCED_15(15),
    SPACED_30(30);

    // The interval doubles with each mastery step; ReviewEngine caps it at the maximum gap.
    fun intervalFor(step: Int): Int = 1 shl step
}

/**
 * nextReviewDate defaults to createdOn, so a new card is due on the day it is created.
 */
data class ReviewState(
    val flashcardId: UUID,
    val createdOn: LocalDate,
    val nextReviewDate: LocalDate = createdOn,
    val masteryStep: Int = 0,
    val totalScheduledCorrect: Long = 0,
    val totalScheduledFailed: Long = 0,
    val consecutiveSuccesses: Long = 0,
    val recentScheduledResults: List<ReviewResult> = emptyList(),
    val lastScheduledReviewDate: LocalDate? = null,
    val lastMasteryAdvanceDate: LocalDate? = null,
) {
    /**
     * Computed in the constructor from the counters and recent results. copy calls the constructor
     * too, so a copied state always carries a score that matches its counters.
     */
    val difficultyScore: Double =
        DifficultyCalculator.calculate(totalScheduledCorrect, totalScheduledFailed, recentScheduledResults)

    // Above the neutral 0.5 that a card without history gets.
    val needsReinforcement: Boolean get() = difficultyScore > .5

    /**
     * Due on the review date itself as well as any day after it.
     */
    fun isDue(date: LocalDate): Boolean = !nextReviewDate.isAfter(date)
}

/** The attempts of one card in one session: a second attempt only follows an INCORRECT first one. */
data class CardAttempts(
    val originalCardId: UUID,
    val mode: ReviewMode,
    val existingAttempts: Int,
    val firstResult: ReviewResult?,
    val firstAttemptOn: LocalDate?,
) {
    /**
     * && binds tighter than ||, so this reads as: no attempts yet, or exactly one attempt whose
     * first result was INCORRECT. For example, one CORRECT attempt gives false, and any second
     * attempt gives false.
     */
    val canAttempt: Boolean
        get() = existingAttempts == 0 || existingAttempts == 1 && firstResult == ReviewResult.INCORRECT

    /**
     * A second attempt only raises the count and keeps the first result and date. For example,
     * INCORRECT on Monday and then CORRECT on Tuesday gives 2 attempts, firstResult INCORRECT and
     * firstAttemptOn Monday. When canAttempt is false, require throws IllegalArgumentException.
     */
    fun record(result: ReviewResult, reviewedOn: LocalDate): CardAttempts {
        require(canAttempt) { "No quedan intentos para esta tarjeta" }
        return copy(
            existingAttempts = existingAttempts + 1,
            firstResult = firstResult ?: result,
            firstAttemptOn = firstAttemptOn ?: reviewedOn,
        )
    }
}

data class ReviewEvent(
    val flashcardId: UUID,
    val mode: ReviewMode,
    val result: ReviewResult,
    val attemptNumber: Int,
    val reviewedOn: LocalDate,
)

data class ReviewDecision(
    val state: ReviewState,
    val attempts: CardAttempts,
    val event: ReviewEvent,
    val scheduledIntervalDays: Int?,
)

data class StudySession(
    val id: UUID,
    val mode: ReviewMode,
    val status: SessionStatus,
    val profile: ReviewProfile,
    val zoneId: String,
    val evaluationMethod: EvaluationMethod,
    val context: StudyContext,
    val selectionDate: LocalDate?,
    val cardLimit: Int,
)

data class StudyOverview(
    val totalDue: Int,
    val totalDifficult: Int,
    val openSession: StudySession?,
    val latestResult: StudySession?,
    val dueByDeck: Map<UUID, Int>,
    val difficultByDeck: Map<UUID, Int>,
    val recommendedDeckId: UUID?,
    val recommendedCardCount: Int,
    val deckReviewDates: Map<UUID, LocalDate>,
    val overdueDecks: Set<UUID>,
    val completedSessions: Int,
)

data class StudySnapshot(
    val session: StudySession,
    val finished: Int,
    val total: Int,
    val card: StudyCard?,
    val summary: StudySummary,
)

data class StudySummary(
    val studied: Int,
    val rememberedFirst: Int,
    val neededReinforcement: Int,
    val notRemembered: Int,
    val unevaluated: Int,
)

data class StudyCard(
    val token: AttemptToken,
    val front: String,
    val back: String,
    val revealed: Boolean,
    val examples: List<String>,
    val question: QuestionPresentation?,
)

data class AttemptToken(val sessionId: UUID, val cardId: UUID, val number: Int)

data class QuestionPresentation(
    val method: EvaluationMethod,
    val options: List<ChoiceOption>,
    val correctOptionId: UUID?,
    val selectedOptionId: UUID?,
    val result: ReviewResult?,
)

data class ChoiceOption(val id: UUID, val text: String)

data class ChoiceCandidate(
    val id: UUID,
    val deckId: UUID,
    val backText: String,
    val targetLanguage: String?,
    val acceptedAnswers: Set<String>,
    val inSession: Boolean,
)

data class GeneratedChoices(val options: List<ChoiceOption>, val correctOptionId: UUID)

data class SelectionCandidate(val id: UUID, val dueOn: LocalDate, val difficulty: Double, val createdAt: Instant)

data class SelectionHistory(
    val cardId: UUID,
    val evaluations: Long,
    val scheduledEvaluations: Long,
    val lastEvaluatedAt: Instant?,
    val lastScheduledAt: Instant?,
)

class StudyProblem(message: String) : Exception(message)
