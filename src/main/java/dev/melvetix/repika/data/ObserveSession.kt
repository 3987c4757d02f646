package dev.melvetix.repika.data

import androidx.room.withTransaction
import dev.melvetix.repika.domain.review.StudySnapshot
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each source value rereads the snapshot for id inside one transaction.
 */
internal fun RoomStudyRepository.observeSession(
    source: Flow<Int>,
    id: UUID,
): Flow<StudySnapshot?> = source.map { db.withTransaction { snapshotInsideTransaction(id.toString()) } }
