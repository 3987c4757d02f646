/*
 * Schedules spaced-repetition reviews for one flashcard. Each call records the attempt in
 * CardAttempts and builds a ReviewEvent. Free-mode attempts and scheduled retries return the state
 * unchanged with no interval, while a due card's first scheduled attempt moves its mastery step
 * and sets the next review date. The state and attempts are passed in and returned as values, not
 * held by this object.
 */
package dev.melvetix.repika.domain.review

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

object ReviewEngine {
    fun initialState(flashcardId: UUID, createdOn: LocalDate): ReviewState =
        ReviewState(flashcardId = flashcardId, createdOn = createdOn)

    fun review(
        state: ReviewState,
        attempts: CardAttempts,
        result: ReviewResult,
        reviewedOn: LocalDate,
        profile: ReviewProfile = ReviewProfile.FREQUENT_7,
    ): ReviewDecision {
        require(state.flashcardId == attempts.originalCardId) { "Attempt belongs to a different card" }
        require(!reviewedOn.isBefore(state.createdOn)) { "Review cannot precede card creation" }

        val updatedAttempts = attempts.record(result, reviewedOn)
        // The event takes its attempt number from the updated record, so it counts the attempt
        // made now.
        val event = ReviewEvent(
            flashcardId = state.flashcardId,
            mode = attempts.mode,
            result = result,
            attemptNumber = updatedAttempts.existingAttempts,
            reviewedOn = reviewedOn,
        )

        if (attempts.mode == ReviewMode.FREE) {
            return ReviewDecision(state, updatedAttempts, event, scheduledIntervalDays = null)
        }

        // A retry follows a first scheduled attempt, so the state must already hold a failure
        // whose review date is on or after the first attempt's date.
        if (attempts.existingAttempts > 0) {
            require(state.totalScheduledFailed > 0 &&
                state.lastScheduledReviewDate?.let { last -> attempts.firstAttemptOn?.let { !last.isBefore(it) } } == true) {
                "Scheduled retry needs the snapshot after its first failure"
            }
            return ReviewDecision(state, updatedAttempts, event, scheduledIntervalDays = null)
        }

        require(state.isDue(reviewedOn)) { "Only due cards can receive a scheduled first attempt" }
        val correct = result == ReviewResult.CORRECT
        // A correct answer advances at most one step per calendar day and never past step 6, while
        // a miss drops two steps, so step 1 falls to 0.
        val advanceTransition = correct &&
            state.masteryStep < 6 &&
            state.lastMasteryAdvanceDate != reviewedOn
        val nextStep = when {
            !correct -> (state.masteryStep - 2).coerceAtLeast(0)
            advanceTransition -> (state.masteryStep + 1).coerceAtMost(6)
            else -> state.masteryStep
        }
        // Cards younger than a week get a fixed two-day interval on success.
        val newCardWindow = ChronoUnit.DAYS.between(state.createdOn, reviewedOn) < 7
        val requestedInterval = when {
            !correct -> 1
            newCardWindow -> 2
            else -> profile.intervalFor(nextStep)
        }
        // The interval is clamped to at least one day and to the profile's cap. A correct review
        // three days after creation asks for 2 days, and a miss always asks for 1.
        val interval = requestedInterval.coerceIn(1, profile.maximumGapDays)

        // Counters use addExact, so an overflow throws instead of wrapping. Recent results keep
        // only five entries, newest first.
        val updatedState = state.copy(
            nextReviewDate = reviewedOn.plusDays(interval.toLong()),
            masteryStep = nextStep,
            totalScheduledCorrect = if (correct) Math.addExact(state.totalScheduledCorrect, 1) else state.totalScheduledCorrect,
            totalScheduledFailed = if (correct) state.totalScheduledFailed else Math.addExact(state.totalScheduledFailed, 1),
            consecutiveSuccesses = if (correct) Math.addExact(state.consecutiveSuccesses, 1) else 0,
            recentScheduledResults = (listOf(result) + state.recentScheduledResults).take(5),
            lastScheduledReviewDate = reviewedOn,
            lastMasteryAdvanceDate = if (advanceTransition) reviewedOn else state.lastMasteryAdvanceDate,
        )
        return ReviewDecision(updatedState, updatedAttempts, event, interval)
    }
}
