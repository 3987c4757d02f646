package dev.melvetix.repika.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import java.time.LocalDate

internal class DatesFlowBuilder(
    private val repository: RoomStudyRepository,
) {
    // Emits the current date, then again once a minute
    suspend fun build(collector: FlowCollector<LocalDate>) {
        // Runs until the collecting coroutine is cancelled; a new date shows up to a minute late.
        while (true) {
            collector.emit(repository.today())
            delay(60_000)
        }
    }
}
