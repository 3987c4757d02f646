/*
 * Puts each overview pair it collects into StudyViewModel state, replacing only the overview and
 * mastered fields.
 */
package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.StudyOverview
import kotlinx.coroutines.flow.FlowCollector

internal class OverviewCollector(private val viewModel: StudyViewModel) :
    FlowCollector<Pair<StudyOverview, Int?>> {
    override suspend fun emit(value: Pair<StudyOverview, Int?>) {
        // A null second value clears mastered rather than keeping the previous count.
        viewModel.mutableState.value = viewModel.state.value.copy(
            overview = value.first,
            mastered = value.second,
        )
    }
}
