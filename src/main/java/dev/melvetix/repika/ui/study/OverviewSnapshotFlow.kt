/*
 * Emits pairs for one overview: with an open session it follows that session's snapshots,
 * otherwise it emits the overview once with a null count.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.StudyOverview
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart

internal suspend fun FlowCollector<Pair<StudyOverview, Int?>>.emitOverviewSnapshot(
    viewModel: StudyViewModel,
    overview: StudyOverview,
) {
    emitAll(
        overview.openSession?.let { session ->
            sessionSnapshots(viewModel.repository.observeSession(session.id), overview)
                .onStart { emitOverviewStart(overview) }
                .catch { error -> emitOverviewOnError(overview, error) }
        } ?: flowOf(overview to null),
    )
}
