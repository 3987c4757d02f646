/*
 * Read-only value types for the progress screens: summary totals, calendar activity by day, paged
 * session history with its cards, and pages of cards that need reinforcement. The only logic is
 * ActivityDay.hasActivity and CardProgress's two date checks. The date checks compare against the
 * today field carried in each CardProgress rather than the clock, so their answers stay fixed for
 * the day the value was built for.
 */
package dev.melvetix.repika.domain.progress

import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID

data class ProgressSummary(
    val completedSessions: Long,
    val distinctStudiedCards: Long,
    val scheduled: AttemptStatistics,
    val free: AttemptStatistics,
    val needsReinforcement: Long,
    val dueCards: Long,
)

/**
 * With every count defaulting to zero, AttemptStatistics() stands for no attempts at all.
 */
data class AttemptStatistics(
    val firstAttempts: Long = 0,
    val firstCorrect: Long = 0,
    val firstFailed: Long = 0,
    val recoveries: Long = 0,
    val distinctCards: Long = 0,
)

data class ActivityMonth(val month: YearMonth, val days: List<ActivityDay>)

data class ActivityDay(
    val date: LocalDate,
    val completedSessions: Int,
    val cardEvaluations: Long,
    val distinctCards: Long,
    val attempts: Long,
    val firstCorrect: Long,
    val firstAttempts: Long,
) {
    /**
     * A day counts as active with a completed session or any logged attempt. cardEvaluations,
     * distinctCards and the first-attempt counts play no part.
     */
    val hasActivity: Boolean get() = completedSessions > 0 || attempts > 0
}

data class HistoryPage(val sessions: List<SessionHistory>, val hasMore: Boolean)

data class SessionHistory(
    val id: UUID,
    val startedAt: Instant,
    val finishedAt: Instant?,
    val zoneId: String,
    val context: StudyContext?,
    val mode: ReviewMode?,
    val status: SessionStatus?,
    val requestedMethod: EvaluationMethod?,
    val usedMethods: Set<EvaluationMethod>,
    val participants: Long,
    val evaluatedCards: Long,
    val loggedFirstAttempts: Long,
    val firstCorrect: Long,
    val firstFailed: Long,
    val recoveries: Long,
    val decks: List<HistoricalDeck>,
)

data class HistoricalDeck(val id: UUID?, val currentName: String?)

data class SessionDetail(val session: SessionHistory, val cards: List<HistoricalCard>, val hasMore: Boolean)

data class HistoricalCard(
    val id: UUID,
    val front: String,
    val back: String,
    val deleted: Boolean,
    val originalDeck: HistoricalDeck,
    val firstResult: ReviewResult?,
    val secondResult: ReviewResult?,
    val attemptsRecorded: Int,
    val firstLogged: Boolean,
    val secondLogged: Boolean,
    val firstMethod: EvaluationMethod?,
    val secondMethod: EvaluationMethod?,
    val firstAt: Instant?,
    val secondAt: Instant?,
    val examples: List<String>,
)

data class ReinforcementPage(val cards: List<CardProgress>, val hasMore: Boolean)

data class CardProgress(
    val id: UUID,
    val front: String,
    val back: String,
    val deckName: String,
    val difficulty: Double,
    val scheduledCorrect: Long,
    val scheduledFailed: Long,
    val lastScheduledAt: Instant?,
    val lastScheduledOn: LocalDate?,
    val nextReviewDate: LocalDate,
    val needsReinforcement: Boolean,
    val today: LocalDate,
    val examples: List<String>,
) {
    // Overdue is strictly before today, while isDue also includes today. For example,
    // nextReviewDate equal to today gives isDue true and isOverdue false, and the day before today
    // makes both true.
    fun isOverdue(): Boolean = nextReviewDate.isBefore(today)

    fun isDue(): Boolean = !nextReviewDate.isAfter(today)
}
