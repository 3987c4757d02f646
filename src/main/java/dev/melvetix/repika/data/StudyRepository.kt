/*
 * Declares the study session contract. The overview and a session's state are observed as Flows,
 * and start suspends and returns the new session's UUID. Later calls act on that session either by
 * its id or through an AttemptToken for a single attempt.
 */
package dev.melvetix.repika.data

import dev.melvetix.repika.domain.review.AttemptToken
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudyOverview
import dev.melvetix.repika.domain.review.StudySnapshot
import kotlinx.coroutines.flow.Flow
import java.util.UUID

interface StudyRepository {
    fun observeOverview(limit: Int = 20, deckReviewDays: Int = 7): Flow<StudyOverview>
    fun observeSession(id: UUID): Flow<StudySnapshot>
    /**
     * Kotlin evaluates the default seed on each call, from a fresh random UUID's high bits, so two
     * calls without a seed get different seeds; pass one explicitly to fix it.
     */
    suspend fun start(
        mode: ReviewMode,
        deckIds: Set<UUID> = emptySet(),
        difficultOnly: Boolean = false,
        profile: ReviewProfile = ReviewProfile.FREQUENT_7,
        seed: Long = UUID.randomUUID().mostSignificantBits,
        evaluationMethod: EvaluationMethod = EvaluationMethod.CLASSIC,
        limit: Int = 20,
        context: StudyContext = StudyContext.SMART,
        deckReviewDays: Int = 7,
    ): UUID

    suspend fun reveal(token: AttemptToken)
    suspend fun answer(token: AttemptToken, result: ReviewResult, awaitContinuation: Boolean = false)
    /**
     * optionId is nullable, so callers may pass null as a choice.
     */
    suspend fun choose(token: AttemptToken, optionId: UUID?)
    suspend fun continueQuestion(token: AttemptToken)
    suspend fun pause(id: UUID)
    suspend fun resume(id: UUID)
    suspend fun finish(id: UUID, abandon: Boolean = false)
}
