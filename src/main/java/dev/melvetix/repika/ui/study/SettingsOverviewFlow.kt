/*
 * Streams the repository's overviews for the session size and deck review days in the given
 * settings.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.data.preferences.StudySettings
import dev.melvetix.repika.domain.review.StudyOverview
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<StudyOverview>.emitOverviewFor(
    viewModel: StudyViewModel,
    settings: StudySettings,
) {
    // Suspends until the repository flow completes or is cancelled.
    emitAll(
        viewModel.repository.observeOverview(settings.sessionSize, settings.deckReviewDays),
    )
}
