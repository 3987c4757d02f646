/*
 * Builds a flow of study overviews: each new date cancels the running collection and starts a new
 * one, and each library change then recomputes the overview inside one database transaction.
 */
package dev.melvetix.repika.data

import androidx.room.withTransaction
import dev.melvetix.repika.domain.review.StudyOverview
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

internal fun RoomStudyRepository.observeOverview(
    dates: Flow<LocalDate>,
    limit: Int,
    deckReviewDays: Int,
): Flow<StudyOverview> = dates.transformLatest {
    emitAll(
        dao.observeLibraryChanges().map {
            // One transaction keeps the overview's reads consistent with each other.
            db.withTransaction { overviewInsideTransaction(limit, deckReviewDays) }
        },
    )
}
