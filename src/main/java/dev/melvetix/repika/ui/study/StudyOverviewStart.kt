/*
 * Emits the overview with a null mastered count, used as a session stream's first value.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.StudyOverview
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Pair<StudyOverview, Int?>>.emitOverviewStart(
    overview: StudyOverview,
) {
    emit(overview to null)
}
