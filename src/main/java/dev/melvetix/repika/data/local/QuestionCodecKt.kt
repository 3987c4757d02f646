/*
 * Turns a stored question row into its domain presentation.
 */
package dev.melvetix.repika.data.local

import dev.melvetix.repika.domain.review.QuestionPresentation
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.EvaluationMethod
import java.util.UUID

/**
 * valueOf throws if the stored method or result text names no enum constant; null option ids and a
 * null result stay null.
 */
fun StudyQuestionEntity.toPresentation(): QuestionPresentation = QuestionPresentation(
    EvaluationMethod.valueOf(evaluationMethod), QuestionCodec.decodeOptions(optionsJson),
    correctOptionId?.let(UUID::fromString), selectedOptionId?.let(UUID::fromString), result?.let(ReviewResult::valueOf)
)
