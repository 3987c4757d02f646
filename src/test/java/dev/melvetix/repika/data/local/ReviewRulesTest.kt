/*
 * Unit tests of the pure review rules: ReviewEngine scheduling, retries and free practice;
 * DifficultyCalculator weighting; StudySelector's split between urgent and fair picks; and
 * ChoiceGenerator's choice of distractors. No database is involved: every case runs on 10 March
 * with one fixed card id, and random choices use a seeded Random so the expected options repeat.
 */
package dev.melvetix.repika.data.local

import dev.melvetix.repika.domain.review.CardAttempts
import dev.melvetix.repika.domain.review.ChoiceCandidate
import dev.melvetix.repika.domain.review.ChoiceGenerator
import dev.melvetix.repika.domain.review.DifficultyCalculator
import dev.melvetix.repika.domain.review.ReviewEngine
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult.CORRECT
import dev.melvetix.repika.domain.review.ReviewResult.INCORRECT
import dev.melvetix.repika.domain.review.ReviewState
import dev.melvetix.repika.domain.review.SelectionCandidate
import dev.melvetix.repika.domain.review.SelectionHistory
import dev.melvetix.repika.domain.review.StudySelector
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's sandbox: kotlin.random.Random probes android.os.Build, which fails outside it.
@RunWith(RobolectricTestRunner::class)
class ReviewRulesTest {
    private val day = LocalDate.of(2024, 3, 10)
    private val card = UUID(0, 1)
    /**
     * Attempt record for a card not yet tried in this session: zero attempts and no results.
     */
    private fun first(mode: ReviewMode = ReviewMode.SCHEDULED) = CardAttempts(card, mode, 0, null, null)

    @Test
    fun reviewEngineSchedulesRetriesAndFreePractice() {
        val fresh = ReviewEngine.initialState(card, day)
        val success = ReviewEngine.review(fresh, first(), CORRECT, day)
        // A card younger than a week gets two days on success.
        assertEquals(2, success.scheduledIntervalDays)
        assertEquals(day.plusDays(2) to 1, success.state.nextReviewDate to success.state.masteryStep)
        // A card answered right on its first attempt takes no further attempts in the session.
        assertFalse(success.attempts.canAttempt)
        // A scheduled review of the state just moved two days ahead is refused.
        assertThrows(IllegalArgumentException::class.java) { ReviewEngine.review(success.state, first(), CORRECT, day) }

        // A card created 30 days ago, at mastery step 3 with three correct results, whose last
        // advance was eight days ago.
        val old = ReviewState(card, day.minusDays(30), day, 3, 3, 0, 3, listOf(CORRECT, CORRECT, CORRECT), day.minusDays(8), day.minusDays(8))
        // The step-4 interval is capped by each profile's maximum gap.
        assertEquals(listOf(7, 16), listOf(ReviewProfile.FREQUENT_7, ReviewProfile.SPACED_30).map { ReviewEngine.review(old, first(), CORRECT, day, it).scheduledIntervalDays })
        // An advance already made on the same day is not repeated: the step stays at 3.
        assertEquals(3, ReviewEngine.review(old.copy(lastMasteryAdvanceDate = day), first(), CORRECT, day).state.masteryStep)
        // A failure drops a card at step 3 back to step 1 with a one-day interval.
        assertEquals(1 to 1, ReviewEngine.review(old, first(), INCORRECT, day).let { it.state.masteryStep to it.scheduledIntervalDays })

        val failure = ReviewEngine.review(fresh, first(), INCORRECT, day)
        // A failed first attempt marks the card for reinforcement.
        assertTrue(failure.state.needsReinforcement)
        val retry = ReviewEngine.review(failure.state, failure.attempts, CORRECT, day)
        // A correct retry leaves the stored state exactly as the failure left it and counts as
        // attempt 2.
        assertEquals(failure.state to 2, retry.state to retry.event.attemptNumber)
        assertNull(retry.scheduledIntervalDays)
        // A retry needs the failure already stored in the state.
        assertThrows(IllegalArgumentException::class.java) { ReviewEngine.review(fresh, failure.attempts, CORRECT, day) }
        // After the retry, no third attempt can be recorded.
        assertThrows(IllegalArgumentException::class.java) { retry.attempts.record(CORRECT, day) }

        val free = ReviewEngine.review(fresh.copy(nextReviewDate = day.plusDays(5)), first(ReviewMode.FREE), INCORRECT, day)
        // Free practice changes neither the state nor the schedule, even on a wrong answer.
        assertEquals(fresh.copy(nextReviewDate = day.plusDays(5)) to null, free.state to free.scheduledIntervalDays)
    }

    @Test
    fun difficultyWeighsRecentFailures() {
        // Two attempts with one failure and a recent failure in the history give 0.4.
        assertEquals(.4, DifficultyCalculator.calculate(2, 1, listOf(INCORRECT, CORRECT, CORRECT)), 1e-9)
        // A card with no attempts and no history gets the neutral difficulty 0.5.
        assertEquals(.5, DifficultyCalculator.calculate(0, 0, emptyList()), 0.0)
        // Inconsistent counts are refused instead of yielding a difficulty.
        assertThrows(IllegalArgumentException::class.java) { DifficultyCalculator.calculate(3, 0, listOf(CORRECT)) }
    }

    @Test
    fun selectorSplitsUrgencyAndFairness() {
        val ids = List(13) { UUID(1, it.toLong()) }
        // Cards 0..11 are due with rising difficulty; card 12 is the hardest but due tomorrow.
        val candidates = ids.mapIndexed { i, id -> SelectionCandidate(id, if (i == 12) day.plusDays(1) else day, i / 12.0, Instant.ofEpochSecond(i.toLong())) }
        // Only cards 0 to 5 have a study history.
        val history = ids.take(6).map { SelectionHistory(it, 3, 3, null, null) }
        val index = { selected: List<UUID> -> selected.map(ids::indexOf) }
        // Scheduled selection fills six slots with the hardest due cards (11 down to 6) and the
        // remaining four with cards 0 to 3 in order; card 12 is not due, so it is left out.
        assertEquals(listOf(11, 10, 9, 8, 7, 6, 0, 1, 2, 3), index(StudySelector.select(candidates, history, day, 10)))
        // Free selection ignores due dates: the seven cards without history, 6 to 12, come first,
        // then cards 0 to 2.
        assertEquals(listOf(6, 7, 8, 9, 10, 11, 12, 0, 1, 2), index(StudySelector.select(candidates, history, day, 10, free = true)))
        // A limit of 15 is refused.
        assertThrows(IllegalArgumentException::class.java) { StudySelector.select(candidates, history, day, 15) }
    }

    @Test
    fun choicesPreferSameDeckThenSessionDecksOfTheSameLanguage() {
        val (deckA, deckB, deckC) = listOf(UUID(2, 1), UUID(2, 2), UUID(2, 3))
        // Every candidate accepts "can" as an answer and defaults to Spanish and being in the
        // session.
        fun candidate(n: Long, deck: UUID, back: String, inSession: Boolean = true, language: String? = "es") =
            ChoiceCandidate(UUID(3, n), deck, back, language, setOf("can"), inSession)
        val current = candidate(0, deckA, "perro")
        // Pool: "gato" is a valid same-deck option; " Perro " equals the answer once trimmed and
        // compared without case; "Can" is an accepted answer; deck B is not in the session; deck C
        // is in the session with the same language.
        val pool = listOf(candidate(1, deckA, "gato"), candidate(2, deckA, " Perro "), candidate(3, deckA, "Can"), candidate(4, deckB, "casa", false), candidate(5, deckC, "mesa"))
        val choices = ChoiceGenerator.generate(current, pool, Random(1))!!
        // Only "gato" and "mesa" survive the filters as distractors beside the correct "perro".
        assertEquals(setOf("perro", "gato", "mesa"), choices.options.map { it.text }.toSet())
        assertEquals(current.id, choices.correctOptionId)
        // Without a target language only same-deck distractors count, and one is not enough.
        assertNull(ChoiceGenerator.generate(current.copy(targetLanguage = null), pool, Random(1)))
    }
}
