package dev.melvetix.repika.ui.study

import dev.melvetix.repika.domain.review.StudyOverview
import dev.melvetix.repika.domain.review.StudySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Pairs the overview with the open session's finished-card count, once per snapshot. */
internal fun sessionSnapshots(
    snapshots: Flow<StudySnapshot>,
    overview: StudyOverview,
): Flow<Pair<StudyOverview, Int?>> = snapshots.map { overview to it.finished }
