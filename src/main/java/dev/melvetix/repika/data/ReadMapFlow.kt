/*
 * A cold flow: each collection subscribes to the Number upstream, and ReadMapCollector replaces
 * every signal with a transactional read result.
 */
package dev.melvetix.repika.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReadMapFlow<T>(
    private val upstream: Flow<Number>,
    private val queries: StudyProgressQueries,
    private val read: suspend () -> T,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(ReadMapCollector(collector, queries, read))
    }
}
