/*
 * Builds one completed scheduled session in an in-memory database, in which a card was failed and
 * then recovered on its retry, and reads it back through every StudyProgressQueries flow: summary,
 * monthly activity, history, session detail and reinforcement. The rows are written straight
 * through the study DAO, and a clock fixed at noon UTC on 10 March keeps every date on that day.
 */
package dev.melvetix.repika.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.StudyProgressQueries
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.progress.ActivityDay
import dev.melvetix.repika.domain.progress.AttemptStatistics
import dev.melvetix.repika.domain.progress.HistoricalDeck
import dev.melvetix.repika.domain.progress.ProgressSummary
import dev.melvetix.repika.domain.review.CardAttempts
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewEngine
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewResult
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyProgressQueriesTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), RepikaDatabase::class.java).build()
    private val clock = Clock.fixed(Instant.parse("2024-03-10T12:00:00Z"), ZoneOffset.UTC)
    private val day = LocalDate.of(2024, 3, 10)

    @After
    fun close() = db.close()

    @Test
    fun progressReadsSummaryActivityHistoryDetailAndReinforcement(): Unit = runBlocking {
        val deck = RoomDeckRepository(db, clock).save(null, DeckInput("Inglés"))
        // Saving the card also creates the review state that is read just below.
        val card = RoomFlashcardRepository(db, clock, ZoneOffset.UTC).save(null, CardInput(deck, "dog", "perro", listOf("A dog")), false)
        // A scheduled session on the 10th: the first attempt fails, the retry is correct.
        val failed = ReviewEngine.review(
            db.studyDao().state("$card")!!.toDomain(), CardAttempts(card, ReviewMode.SCHEDULED, 0, null, null), ReviewResult.INCORRECT, day,
        )
        // Storing the failed state is what later puts the card on the reinforcement list.
        db.studyDao().updateState(failed.state.toEntity())
        val session = UUID.randomUUID().toString()
        // Turns a time of day on 10 March, such as "11:10", into epoch milliseconds in UTC.
        val at = { time: String -> Instant.parse("2024-03-10T$time:00Z").toEpochMilli() }
        db.studyDao().insertSession(StudySessionEntity(session, "SCHEDULED", "COMPLETED", "FREQUENT_7", "UTC", at("11:00"), at("11:30"), 1, null, "CLASSIC", "[]", "SMART", "$day", 10, 7, null, null))
        // The session card records a first result of INCORRECT and a second of CORRECT on the
        // 10th.
        db.studyDao().insertCards(listOf(SessionCardEntity(session, "$card", "$card", 0, 0, "dog", "perro", listOf("A dog"), 2, "INCORRECT", "$day", "CORRECT", true, true, "$deck")))
        // Two log entries at 11:10 and 11:11, with attempt numbers 1 and 2, match the card's two
        // results.
        listOf("INCORRECT", "CORRECT").forEachIndexed { index, result ->
            db.studyDao().append(ReviewLogEntity(UUID.randomUUID().toString(), session, "$card", "$card", "SCHEDULED", result, index + 1, at("11:1$index"), "$day", "UTC", "CLASSIC", null))
        }
        val queries = StudyProgressQueries(db, clock, ZoneOffset.UTC)

        // Only the first set of attempt statistics has data; the second stays at its defaults.
        assertEquals(ProgressSummary(1, 1, AttemptStatistics(1, 0, 1, 1, 1), AttemptStatistics(), 1, 0), queries.observeProgressSummary().first())

        val month = queries.observeActivity(YearMonth.of(2024, 3)).first()
        // The month lists all 31 days of March, including those without activity.
        assertEquals(31, month.days.size)
        // Index 9 is 10 March, where the session's two logged attempts are counted.
        assertEquals(ActivityDay(day, 1, 1, 1, 2, 0, 1), month.days[9])
        assertFalse(month.days[10].hasActivity)

        val history = queries.observeHistory(20, day).first()
        assertEquals(listOf(HistoricalDeck(deck, "Inglés")), history.sessions.single().decks)
        assertEquals(setOf(EvaluationMethod.CLASSIC), history.sessions.single().usedMethods)
        // The failure followed by a correct retry counts as one recovery.
        assertEquals(1L, history.sessions.single().recoveries)
        // History read up to the 9th leaves out the session held on the 10th.
        assertTrue(queries.observeHistory(20, day.minusDays(1)).first().sessions.isEmpty())

        val detail = queries.observeHistoryDetail(UUID.fromString(session), 20).first()!!
        val historical = detail.cards.single()
        assertEquals(listOf(ReviewResult.INCORRECT, ReviewResult.CORRECT), listOf(historical.firstResult, historical.secondResult))
        assertEquals(listOf("A dog"), historical.examples)
        // The card still exists, so its historical entry is not marked deleted.
        assertFalse(historical.deleted)

        val reinforcement = queries.observeReinforcement(20).first().cards.single()
        // The failure puts the card's difficulty at 1.0.
        assertEquals(card to 1.0, reinforcement.id to reinforcement.difficulty)
        // A failure schedules the card for the next day, so on the clock's 10th it is not yet due.
        assertEquals(day.plusDays(1), reinforcement.nextReviewDate)
        assertFalse(reinforcement.isDue())
    }
}
