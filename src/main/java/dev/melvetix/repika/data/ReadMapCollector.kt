/*
 * Turns each upstream Number emission into a fresh read, run in a Room database transaction, and
 * emits its result downstream while ignoring the number.
 */
package dev.melvetix.repika.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.FlowCollector

internal class ReadMapCollector<T>(
    private val collector: FlowCollector<T>,
    private val queries: StudyProgressQueries,
    private val read: suspend () -> T,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        collector.emit(queries.db.withTransaction { read() })
    }
}
