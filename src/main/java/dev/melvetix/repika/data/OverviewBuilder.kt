/*
 * Builds one StudyOverview snapshot from the study database. The repository is initialized and the
 * day's session is prepared for today's date first, and only then does it read the data. It then
 * reads per-deck due and difficult counts, deck review dates, the open session, the latest result
 * and the completed-session total through the repository's dao. It derives the totals, the
 * per-deck maps, the recommended deck and the overdue decks from those reads.
 */
package dev.melvetix.repika.data

import dev.melvetix.repika.data.local.toDomain
import dev.melvetix.repika.domain.review.StudyOverview
import java.time.LocalDate
import java.util.UUID

internal class OverviewBuilder(
    private val repository: RoomStudyRepository,
    private val limit: Int,
    private val deckReviewDays: Int,
) {
    suspend fun build(): StudyOverview {
        val dao = repository.dao
        repository.initializeInsideTransaction()
        val today = repository.today()
        // A null result leaves recommendedDeckId null below.
        val prepared = repository.prepareDailyInsideTransaction(limit, deckReviewDays, today)
        val counts = dao.counts(today.toString())
        val deckReviews = dao.deckReviews()
        // Sums over every deck row, so an empty counts list gives totals of 0.
        val totalDue = counts.sumOf { it.dueCount }
        val totalDifficult = counts.sumOf { it.difficultCount }
        val openSession = dao.openSession()?.toDomain()
        val latestResult = dao.latestResult()?.toDomain()
        // associate keeps the last pair for a repeated deckId, and UUID.fromString throws on a
        // deckId that is not a valid UUID string.
        val dueByDeck = counts.associate { UUID.fromString(it.deckId) to it.dueCount }
        val difficultByDeck = counts.associate { UUID.fromString(it.deckId) to it.difficultCount }
        val recommendedDeckId = prepared?.scopeDeckId?.let(UUID::fromString)
        // This is 0 with no prepared session; otherwise it counts the cards prepared for it.
        val recommendedCardCount = prepared?.let { dao.cards(it.id).size } ?: 0
        // LocalDate.parse expects the ISO form that today.toString() produces above and throws on
        // anything else.
        val nextReviewByDeck = deckReviews.associate {
            UUID.fromString(it.deckId) to LocalDate.parse(it.nextReviewDate)
        }
        // Decks whose review date has come and that still have cards counted today
        val overdueDeckIds = deckReviews
            .filter { LocalDate.parse(it.nextReviewDate) <= today && counts.any { count -> count.deckId == it.deckId } }
            .map { UUID.fromString(it.deckId) }
            .toSet()
        val completedSessions = dao.completedSessionCount()
        return StudyOverview(
            totalDue = totalDue,
            totalDifficult = totalDifficult,
            openSession = openSession,
            latestResult = latestResult,
            dueByDeck = dueByDeck,
            difficultByDeck = difficultByDeck,
            recommendedDeckId = recommendedDeckId,
            recommendedCardCount = recommendedCardCount,
            deckReviewDates = nextReviewByDeck,
            overdueDecks = overdueDeckIds,
            completedSessions = completedSessions,
        )
    }
}
