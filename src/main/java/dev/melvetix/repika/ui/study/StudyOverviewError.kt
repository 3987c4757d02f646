/*
 * Recovers a failed overview stream by emitting the overview with a null count, unless the failure
 * is cancellation.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.StudyOverview
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Pair<StudyOverview, Int?>>.emitOverviewOnError(
    overview: StudyOverview,
    error: Throwable,
) {
    if (error is CancellationException) throw error
    emit(overview to null)
}
