package dev.melvetix.repika.data

import androidx.room.withTransaction
import dev.melvetix.repika.domain.review.StudySnapshot
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Each source value rereads the snapshot for id inside one transaction; while no session has that
 * id, nothing is emitted.
 */
internal fun RoomStudyRepository.observeSession(
    source: Flow<Int>,
    id: UUID,
): Flow<StudySnapshot> = source.mapNotNull { db.withTransaction { snapshotInsideTransaction(id.toString()) } }
