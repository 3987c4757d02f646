/*
 * Turns a signed swipe distance into a review result, or null when either input is non-finite or
 * the swipe falls short of the threshold.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.ReviewResult
import kotlin.math.abs

fun studySwipeResult(
    distance: Float,
    threshold: Float,
): ReviewResult? {
    if (!distance.isFinite() || !threshold.isFinite()) return null
    // With threshold 100, a distance of 120 gives CORRECT, -150 gives INCORRECT and 80 gives null;
    // -100 reaches the threshold and gives INCORRECT.
    if (threshold <= 0f || abs(distance) < threshold) return null
    return if (distance > 0f) ReviewResult.CORRECT else ReviewResult.INCORRECT
}
