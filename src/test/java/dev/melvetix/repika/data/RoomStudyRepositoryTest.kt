/*
 * Checks RoomStudyRepository against an in-memory Room database with fixed clocks. Sessions are
 * started from deck sets; cards are revealed, answered or chosen through attempt tokens; and
 * results are read back from the DAO and from the repository's observed snapshots. The field
 * initializers build two decks and five cards, so each test gets its own. English is saved later
 * than French, and only English has a target language. Cards were created one minute apart before
 * the repository's fixed instant, and the free session's order follows that order.
 */
package dev.melvetix.repika.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.local.DeckReviewEntity
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.toDomain
import dev.melvetix.repika.data.local.toEntity
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.review.AttemptToken
import dev.melvetix.repika.domain.review.CardAttempts
import dev.melvetix.repika.domain.review.EvaluationMethod.CLASSIC
import dev.melvetix.repika.domain.review.EvaluationMethod.MULTIPLE_CHOICE
import dev.melvetix.repika.domain.review.ReviewEngine
import dev.melvetix.repika.domain.review.ReviewMode.FREE
import dev.melvetix.repika.domain.review.ReviewMode.SCHEDULED
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.ReviewResult.CORRECT
import dev.melvetix.repika.domain.review.ReviewResult.INCORRECT
import dev.melvetix.repika.domain.review.ReviewState
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudyProblem
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomStudyRepositoryTest {
    /**
     * An in-memory database built with each test class instance, so no state carries between
     * tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), RepikaDatabase::class.java).build()
    /**
     * The same calendar date as the repository's clock in UTC, used for expected states and review
     * dates.
     */
    private val day = LocalDate.of(2024, 3, 10)
    private val repository = RoomStudyRepository(db, at("2024-03-10T12:00:00Z"), ZoneOffset.UTC)
    private val dao = db.studyDao()

    // French is the older deck, so its first deck review is the most overdue. Every card is due today.
    private val english = runBlocking { RoomDeckRepository(db, at("2024-03-08T09:00:00Z")).save(null, DeckInput("Inglés", targetLanguage = "es")) }
    private val french = runBlocking { RoomDeckRepository(db, at("2024-03-05T09:00:00Z")).save(null, DeckInput("Francés")) }
    /**
     * The list index becomes the creation minute, so dog is created first and cheval last. The map
     * goes from front text to card id, and each front is unique.
     */
    private val cards = listOf(english to "dog:perro", english to "cat:gato", english to "bird:pájaro", french to "lapin:conejo", french to "cheval:caballo")
        .mapIndexed { minute, (deck, card) ->
            val (front, back) = card.split(':')
            front to runBlocking { RoomFlashcardRepository(db, at("2024-03-10T10:0$minute:00Z"), ZoneOffset.UTC).save(null, CardInput(deck, front, back), false) }
        }.toMap()

    @After
    fun close() = db.close()

    @Test
    fun scheduledAndFreeSessionsStartWithTheSelectorsCards(): Unit = runBlocking {
        // A hard bird leads the scheduled half by urgency; cheval is not due and stays out.
        dao.updateState(ReviewState(id("bird"), day, totalScheduledFailed = 1, recentScheduledResults = listOf(INCORRECT)).toEntity())
        // Cheval's state is due in two days, so it is not due today.
        dao.updateState(ReviewState(id("cheval"), day, day.plusDays(2)).toEntity())
        val scheduled = repository.start(SCHEDULED, setOf(english, french))
        // The scheduled order puts the failed bird first and leaves cheval out.
        assertEquals(listOf("bird", "dog", "cat", "lapin"), fronts(scheduled))
        // Abandoned so the next start is not refused because a session is still open.
        repository.finish(scheduled, abandon = true)
        val free = repository.start(FREE, setOf(english, french), context = StudyContext.FREE)
        // Free practice takes every card of both decks, including the one not due, in creation
        // order.
        assertEquals(listOf("dog", "cat", "bird", "lapin", "cheval"), fronts(free))
    }

    @Test
    fun classicCardIsRevealedAndAnswered(): Unit = runBlocking {
        val id = repository.start(SCHEDULED, setOf(french), context = StudyContext.DECK)
        val lapin = card(id)
        // A new classic card shows its front unrevealed and carries no multiple-choice question.
        assertEquals(listOf("lapin", false, null), listOf(lapin.front, lapin.revealed, lapin.question))
        repository.reveal(lapin.token)
        assertTrue(card(id).revealed)
        repository.answer(lapin.token, CORRECT)
        val next = snapshot(id)
        // After one answer, one card is finished and the next token is cheval's first attempt.
        assertEquals(1 to AttemptToken(id, id("cheval"), 1), next.finished to next.card!!.token)
    }

    @Test
    fun multipleChoiceOffersOptionsTakesAChoiceOrNoneAndContinues(): Unit = runBlocking {
        // Three English cards give each card the other two backs as distractors.
        val id = repository.start(FREE, setOf(english), evaluationMethod = MULTIPLE_CHOICE, context = StudyContext.FREE)
        val dog = card(id)
        assertEquals(MULTIPLE_CHOICE to id("dog"), dog.question!!.method to dog.question!!.correctOptionId)
        assertEquals(setOf("perro", "gato", "pájaro"), dog.question!!.options.map { it.text }.toSet())
        // The correct option's id is the card's own id.
        repository.choose(dog.token, id("dog"))
        // The feedback stays on the same card until it is continued.
        assertEquals(listOf(dog.token, CORRECT, id("dog")), card(id).run { listOf(token, question!!.result, question!!.selectedOptionId) })
        repository.continueQuestion(dog.token)
        val cat = card(id)
        // A null choice counts as not knowing the answer and is graded INCORRECT.
        repository.choose(cat.token, null)
        assertEquals(INCORRECT, card(id).question!!.result)
        repository.continueQuestion(cat.token)
        val bird = card(id)
        repository.choose(bird.token, bird.question!!.correctOptionId)
        repository.continueQuestion(bird.token)
        // "No lo sé" sent the cat to the back for a second attempt with a question of its own.
        val retry = card(id)
        assertEquals(AttemptToken(id, id("cat"), 2) to MULTIPLE_CHOICE, retry.token to retry.question!!.method)
        // Free practice leaves the schedule alone.
        assertEquals(ReviewEngine.initialState(id("cat"), day), state("cat"))
    }

    @Test
    fun pauseResumeFinishAndAbandonSetTheStatus(): Unit = runBlocking {
        val id = repository.start(FREE, setOf(french), context = StudyContext.FREE)
        repository.pause(id)
        assertEquals(SessionStatus.PAUSED, snapshot(id).session.status)
        repository.resume(id)
        assertEquals(SessionStatus.ACTIVE, snapshot(id).session.status)
        repository.finish(id)
        assertEquals(SessionStatus.FINISHED to null, snapshot(id).run { session.status to card })
        val other = repository.start(FREE, setOf(french), context = StudyContext.FREE)
        repository.finish(other, abandon = true)
        assertEquals(SessionStatus.ABANDONED, snapshot(other).session.status)
    }

    @Test
    fun reviewStatesLogsAndDeckReviewDatesFollowReviewEngine(): Unit = runBlocking {
        val id = repository.start(SCHEDULED, setOf(french), context = StudyContext.DECK, deckReviewDays = 15)
        // lapin fails, cheval passes, then lapin comes back as its second attempt.
        repository.answer(card(id).token, INCORRECT)
        repository.answer(card(id).token, CORRECT)
        val retry = card(id).token
        assertEquals(AttemptToken(id, id("lapin"), 2), retry)
        repository.answer(retry, CORRECT)
        // The expected state is ReviewEngine applied once to a card's initial state on its first
        // scheduled attempt today.
        fun reviewed(front: String, result: ReviewResult) =
            ReviewEngine.review(ReviewEngine.initialState(id(front), day), CardAttempts(id(front), SCHEDULED, 0, null, null), result, day).state
        // The retry keeps the state the first failure gave.
        assertEquals(reviewed("lapin", INCORRECT), state("lapin"))
        assertEquals(reviewed("cheval", CORRECT), state("cheval"))
        // One log per attempt, so the retried lapin has two rows with attempt numbers 1 and 2.
        assertEquals(
            setOf(Triple(id("lapin"), 1, "INCORRECT"), Triple(id("cheval"), 1, "CORRECT"), Triple(id("lapin"), 2, "CORRECT")),
            dao.logs("$id").map { Triple(UUID.fromString(it.originalCardId), it.attemptNumber, it.result) }.toSet(),
        )
        assertEquals(SessionStatus.COMPLETED, snapshot(id).session.status)
        // The deck review records today as done and the next one 15 days later, from
        // deckReviewDays.
        assertEquals(DeckReviewEntity("$french", "$day", "${day.plusDays(15)}"), dao.deckReview("$french"))
    }

    @Test
    fun overviewAndProgressReadsShowTheResult(): Unit = runBlocking {
        val id = repository.start(SCHEDULED, setOf(french), context = StudyContext.DECK)
        // Both French cards are answered correctly, which completes the session.
        repeat(2) { repository.answer(card(id).token, CORRECT) }
        val overview = repository.observeOverview(10, 7).first()
        assertEquals(listOf(id, null, 1), listOf(overview.latestResult!!.id, overview.openSession, overview.completedSessions))
        // French's two cards are no longer counted due, while English's three still are.
        assertEquals(mapOf(english to 3, french to 0), overview.dueByDeck)
        // English, with no deck review recorded, is the only overdue deck.
        assertEquals(day.plusDays(7) to setOf(english), overview.deckReviewDates[french] to overview.overdueDecks)
        assertEquals(1L, repository.observeProgressSummary().first().completedSessions)
        assertEquals(listOf(id), repository.observeHistory().first().sessions.map { it.id })
    }

    @Test
    fun dailyReviewIsPreparedTakenBySmartStartAndReplacedWhenStale(): Unit = runBlocking {
        val overview = repository.observeOverview(10, 7).first()
        // The older French deck is recommended with its two due cards.
        assertEquals(french to 2, overview.recommendedDeckId to overview.recommendedCardCount)
        // Reading the overview stores a prepared daily review, and it is taken here for
        // comparison.
        val prepared = dao.prepared()!!
        // A different session size leaves the stored review stale, so it is replaced with a new
        // id.
        repository.observeOverview(20, 7).first()
        val replaced = dao.prepared()!!
        assertNotEquals(prepared.id, replaced.id)
        // A smart scheduled review with no decks chosen is the prepared one.
        val id = repository.start(SCHEDULED)
        // Starting the prepared review uses its id and removes it from the table.
        assertEquals(replaced.id to null, "$id" to dao.prepared())
        assertEquals(listOf("lapin", "cheval"), fronts(id))
        repeat(2) { repository.answer(card(id).token, CORRECT) }
        // French's review is done, so the next daily review is English's.
        assertEquals(english to 3, repository.observeOverview(20, 7).first().run { recommendedDeckId to recommendedCardCount })
    }

    @Test
    fun startRefusesAnOpenSessionOrNoCards(): Unit = runBlocking {
        val id = repository.start(FREE, setOf(french), context = StudyContext.FREE)
        repository.pause(id)
        // A paused session still counts as open, so a new start is refused.
        fails { repository.start(FREE, setOf(english), context = StudyContext.FREE) }
        repository.finish(id)
        // A finished session cannot be finished again.
        fails { repository.finish(id) }
        listOf("lapin", "cheval").forEach { dao.updateState(ReviewState(id(it), day, day.plusDays(1)).toEntity()) }
        // With both French cards due tomorrow, a scheduled start has no cards and is refused.
        fails { repository.start(SCHEDULED, setOf(french), context = StudyContext.DECK) }
    }

    @Test
    fun actionsRefuseStaleTokensPausedSessionsAndForeignOptions(): Unit = runBlocking {
        val id = repository.start(SCHEDULED, setOf(english), context = StudyContext.DECK)
        val dog = card(id).token
        // Attempt numbers other than the current one, a token for another card, and question
        // actions on a classic card are all refused.
        fails { repository.answer(dog.copy(number = 2), CORRECT) }
        fails { repository.reveal(dog.copy(cardId = id("cat"))) }
        fails { repository.continueQuestion(dog) }
        fails { repository.choose(dog, id("dog")) }
        repository.pause(id)
        // Answers are refused while the session is paused and accepted after resume.
        fails { repository.answer(dog, CORRECT) }
        repository.resume(id)
        repository.answer(dog, CORRECT)
        // The same token cannot be answered twice.
        fails { repository.answer(dog, CORRECT) }
        repository.finish(id)
        val choice = repository.start(FREE, setOf(english), evaluationMethod = MULTIPLE_CHOICE, context = StudyContext.FREE)
        // A multiple-choice card takes only its own options and cannot be answered with a classic
        // result.
        fails { repository.choose(card(choice).token, id("lapin")) }
        fails { repository.answer(card(choice).token, CORRECT) }
    }

    @Test
    fun multipleChoiceWithoutTwoDistractorsIsAskedAndLoggedAsClassic(): Unit = runBlocking {
        // French has two cards and no target language, so no card gets two distractors.
        val id = repository.start(FREE, setOf(french), evaluationMethod = MULTIPLE_CHOICE, context = StudyContext.FREE)
        val lapin = card(id)
        // With too few distractors, the card falls back to the classic method.
        assertEquals(CLASSIC, lapin.question!!.method)
        repository.answer(lapin.token, CORRECT)
        assertEquals(CLASSIC.name, dao.logs("$id").single().evaluationMethod)
        assertEquals(id("cheval"), card(id).token.cardId)
    }

    /**
     * getValue throws for an unknown front, so a typo fails the test at once.
     */
    private fun id(front: String) = cards.getValue(front)

    private suspend fun snapshot(id: UUID) = repository.observeSession(id).first()

    private suspend fun card(id: UUID) = snapshot(id).card!!

    /**
     * The DAO's rows for the session, mapped to front text in the order they are returned.
     */
    private suspend fun fronts(id: UUID) = dao.cards("$id").map { it.frontText }

    /**
     * The !! makes a test fail if the card has no stored review state.
     */
    private suspend fun state(front: String) = dao.state("${id(front)}")!!.toDomain()
}

/**
 * A clock frozen at the given instant in UTC, so dates derived from it do not depend on the
 * machine's zone.
 */
private fun at(instant: String) = Clock.fixed(Instant.parse(instant), ZoneOffset.UTC)

private fun fails(block: suspend () -> Unit) {
    // runBlocking runs the suspending block inside assertThrows. Only a StudyProblem passes, and
    // any other exception fails the test.
    assertThrows(StudyProblem::class.java) { runBlocking { block() } }
}
