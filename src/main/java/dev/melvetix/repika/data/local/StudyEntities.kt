package dev.melvetix.repika.data.local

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
 * Dates are written with LocalDate.toString (yyyy-MM-dd), which the string comparisons in StudyDao
 * rely on. Enum values are stored by name, so renaming a constant breaks reading rows written
 * earlier.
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
 * difficultyScore and needsReinforcement are not passed in, because ReviewState supplies them
 * itself. The stored columns are a copy that the queries filter on.
 */
fun ReviewStateEntity.toDomain(): ReviewState {
    // A malformed id or date string throws here rather than yielding a partial state.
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
    // A stored copy that disagrees with the value ReviewState supplies throws
    // IllegalStateException. Changing how those values are derived therefore makes older rows
    // unreadable until they are rewritten.
    check(state.difficultyScore == difficultyScore && state.needsReinforcement == needsReinforcement) { "Invalid review cache" }
    return state
}

/**
 * valueOf throws IllegalArgumentException for a stored name no longer in the enum; a null
 * selectionDate stays null.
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
