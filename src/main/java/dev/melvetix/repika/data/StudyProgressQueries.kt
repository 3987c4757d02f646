/*
 * Builds the study-progress views (summary, history pages, session detail, monthly activity,
 * reinforcement list) from progress DAO rows, each exposed as a Flow. Every view computes its
 * value inside read, which passes dao.changes() together with the query block to ReadMapFlow.
 * Views that depend on today's date go through datedRead, which restarts the inner read whenever
 * the local date in the configured zone changes. Paged views fetch one row beyond the limit to set
 * their has-more flag. Enum columns are matched back by constant name, and unmatched or null
 * values become null.
 */
package dev.melvetix.repika.data

import dev.melvetix.repika.data.local.AttemptTotalsRow
import dev.melvetix.repika.data.local.HistoryDeckRow
import dev.melvetix.repika.data.local.HistoryRow
import dev.melvetix.repika.data.local.ProgressDao
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.domain.progress.ActivityDay
import dev.melvetix.repika.domain.progress.ActivityMonth
import dev.melvetix.repika.domain.progress.AttemptStatistics
import dev.melvetix.repika.domain.progress.CardProgress
import dev.melvetix.repika.domain.progress.HistoricalCard
import dev.melvetix.repika.domain.progress.HistoricalDeck
import dev.melvetix.repika.domain.progress.HistoryPage
import dev.melvetix.repika.domain.progress.ProgressDates
import dev.melvetix.repika.domain.progress.ProgressSummary
import dev.melvetix.repika.domain.progress.ReinforcementPage
import dev.melvetix.repika.domain.progress.SessionDetail
import dev.melvetix.repika.domain.progress.SessionHistory
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow

/**
 * The clock and zone are used only to compute today's local date, which drives the summary counts
 * and the reinforcement page.
 */
class StudyProgressQueries(
    internal val db: RepikaDatabase,
    private val clock: Clock,
    private val zone: ZoneId,
) : StudyProgressRepository {
    /**
     * As a custom getter, each access calls db.progressDao() again; no DAO reference is cached
     * here.
     */
    internal val dao: ProgressDao get() = db.progressDao()

    /**
     * Attempt totals are keyed by their mode string. A mode with no row falls back to an empty
     * AttemptStatistics(), so the summary never lacks either mode. Current counts are queried with
     * today's ISO-8601 date string.
     */
    override fun observeProgressSummary(): Flow<ProgressSummary> = datedRead { today ->
        val byMode = dao.attemptTotals().associate { it.mode to it.toDomain() }
        val counts = dao.currentCounts(today.toString())
        ProgressSummary(
            dao.completedSessions(),
            dao.distinctStudiedCards(),
            byMode["SCHEDULED"] ?: AttemptStatistics(),
            byMode["FREE"] ?: AttemptStatistics(),
            counts.needsReinforcement,
            counts.dueCards,
        )
    }

    // Completed sessions whose local finishing day (in the session's own zone) falls within the month.
    internal suspend fun completions(month: YearMonth): List<Pair<String, LocalDate>> = with(ProgressDates) {
        // The query filters on an epoch-millisecond window from ProgressDates. Each row is then
        // re-checked in its own zone. Rows whose local time cannot be produced, or whose local day
        // lands in another month, are dropped.
        val (from, until) = utcWindow(month)
        dao.completions(from.toEpochMilli(), until.toEpochMilli()).mapNotNull { row ->
            localTime(Instant.ofEpochMilli(row.finishedAt), row.zoneId)?.toLocalDate()
                ?.takeIf { YearMonth.from(it) == month }?.let { row.id to it }
        }
    }

    /**
     * require throws IllegalArgumentException for a limit of zero or less, before any flow is
     * created.
     */
    override fun observeHistory(limit: Int, day: LocalDate?): Flow<HistoryPage> {
        require(limit > 0)
        return read { historyPage(day, limit) }
    }

    /**
     * Activity rows are keyed by their ISO date string, queried from the first of the month up to
     * the first of the next month.
     */
    override fun observeActivity(month: YearMonth): Flow<ActivityMonth> = read {
        val byDay = dao.activity(
            month.atDay(1).toString(),
            month.plusMonths(1).atDay(1).toString(),
        ).associateBy { it.reviewedOn }
        // Counts completed sessions per local finishing day, using the zone-checked days from
        // completions.
        val completedCounts = completions(month).groupingBy { it.second }.eachCount()
        // Produces exactly one entry per calendar day, so February in a leap year yields 29
        // entries. Days without stored activity get zero for every count.
        ActivityMonth(month, (1..month.lengthOfMonth()).map { dayNumber ->
            val localDate = month.atDay(dayNumber)
            val stored = byDay[localDate.toString()]
            ActivityDay(
                localDate,
                completedCounts[localDate] ?: 0,
                stored?.cardEvaluations ?: 0L,
                stored?.distinctCards ?: 0L,
                stored?.attempts ?: 0L,
                stored?.firstCorrect ?: 0L,
                stored?.firstAttempts ?: 0L,
            )
        })
    }

    override fun observeHistoryDetail(id: UUID, limit: Int): Flow<SessionDetail?> {
        require(limit > 0)
        return read {
            // An unknown session id emits null rather than throwing.
            val sessionRow = dao.historySession(id.toString()) ?: return@read null
            val sessionDecks = dao.historyDecks(listOf(sessionRow.id))
            // One extra row tells whether more cards exist.
            val rows = dao.historicalCards(sessionRow.id, limit + 1)
            // With limit 20 and 21 rows returned, 20 cards are mapped and the has-more flag is
            // true. With 20 or fewer rows, all are mapped and the flag is false.
            SessionDetail(
                sessionRow.toDomain(sessionDecks),
                rows.take(limit).map { row ->
                    HistoricalCard(
                        UUID.fromString(row.originalCardId),
                        row.frontText,
                        row.backText,
                        row.flashcardId == null,
                        deck(row.originalDeckId, row.currentDeckName),
                        enum<ReviewResult>(row.firstResult),
                        enum<ReviewResult>(row.secondResult),
                        row.attemptsCompleted,
                        row.firstLogged,
                        row.secondLogged,
                        enum<EvaluationMethod>(row.firstMethod),
                        enum<EvaluationMethod>(row.secondMethod),
                        row.firstAt?.let(Instant::ofEpochMilli),
                        row.secondAt?.let(Instant::ofEpochMilli),
                        row.examples,
                    )
                },
                rows.size > limit,
            )
        }
    }

    override fun observeReinforcement(limit: Int): Flow<ReinforcementPage> {
        require(limit > 0)
        // Runs under datedRead, so the page is rebuilt once the date changes, and every
        // CardProgress receives the same today.
        return datedRead { today ->
            val rows = dao.reinforcement(limit + 1)
            ReinforcementPage(
                rows.take(limit).map { row ->
                    CardProgress(
                        UUID.fromString(row.id),
                        row.frontText,
                        row.backText,
                        row.deckName,
                        row.difficultyScore,
                        row.totalScheduledCorrect,
                        row.totalScheduledFailed,
                        row.lastScheduledAt?.let(Instant::ofEpochMilli),
                        row.lastScheduledReviewDate?.let(LocalDate::parse),
                        LocalDate.parse(row.nextReviewDate),
                        row.needsReinforcement,
                        today,
                        row.examples,
                    )
                },
                rows.size > limit,
            )
        }
    }

    /**
     * flatMapLatest cancels the running inner read when a new date arrives, so results computed
     * for a stale date are not emitted afterwards.
     */
    private fun <T> datedRead(block: suspend (LocalDate) -> T): Flow<T> =
        dates().flatMapLatest { today -> read { block(today) } }

    /**
     * Every view shares dao.changes() as its refresh trigger.
     */
    private fun <T> read(block: suspend () -> T): Flow<T> =
        ReadMapFlow(dao.changes(), this, block)

    private fun today(): LocalDate = clock.instant().atZone(zone).toLocalDate()

    // Re-checks the date every minute so that date-dependent reads refresh after midnight.
    private fun dates(): Flow<LocalDate> = flow {
        // The loop ends only when the collector cancels. Because of distinctUntilChanged, only an
        // actual date change passes downstream, up to about a minute after midnight.
        while (true) {
            emit(today())
            delay(60_000)
        }
    }.distinctUntilChanged()

    /**
     * Matching is exact and case-sensitive on the constant name. Null or unknown strings yield
     * null instead of throwing.
     */
    private inline fun <reified T : Enum<T>> enum(value: String?): T? =
        enumValues<T>().firstOrNull { it.name == value }

    private fun AttemptTotalsRow.toDomain() = AttemptStatistics(
        firstAttempts, firstCorrect, firstFailed, recoveries, distinctCards,
    )

    private fun deck(id: String?, name: String?) =
        HistoricalDeck(id?.let(UUID::fromString), name)

    /**
     * Evaluation methods come from both comma-separated columns; a null column is skipped. For
     * "X,Y" and "Y", unknown names are dropped and the duplicate collapses in the set.
     */
    internal fun HistoryRow.toDomain(decks: List<HistoryDeckRow>): SessionHistory = SessionHistory(
        UUID.fromString(id),
        Instant.ofEpochMilli(startedAt),
        finishedAt?.let(Instant::ofEpochMilli),
        zoneId,
        enum<StudyContext>(context),
        enum<ReviewMode>(mode),
        enum<SessionStatus>(status),
        enum<EvaluationMethod>(evaluationMethod),
        listOfNotNull(firstMethods, secondMethods)
            .flatMap { it.split(',') }
            .mapNotNull { enum<EvaluationMethod>(it) }
            .toSet(),
        participants,
        evaluatedCards,
        loggedFirstAttempts,
        firstCorrect,
        firstFailed,
        recoveries,
        decks.map { deck(it.originalDeckId, it.currentName) },
    )
}
