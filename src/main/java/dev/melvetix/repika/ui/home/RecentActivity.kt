/*
 * Builds the Home screen's seven-day activity state as a flow. A per-minute ticker yields today's
 * date, and nothing is emitted before refresh first emits. Each new date or refresh value replaces
 * the running month queries. Each restart emits a loading state first, and failures become an
 * error state.
 */
package dev.melvetix.repika.ui.home

import dev.melvetix.repika.data.StudyProgressRepository
import dev.melvetix.repika.domain.progress.ActivityDay
import java.time.Clock
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart

fun recentActivity(
    repository: StudyProgressRepository,
    clock: Clock,
    zone: ZoneId,
    refresh: Flow<Int>
): Flow<RecentActivityState> = flow {
    // Re-check the current date every minute so the window rolls over at midnight.
    while (true) {
        emit(clock.instant().atZone(zone).toLocalDate())
        // A change of date at midnight is noticed up to a minute late.
        delay(60_000)
    }
}.distinctUntilChanged().combine(refresh) { today, _ -> today }.flatMapLatest { today ->
    val startDate = today.minusDays(6)
    // The last seven days span at most two calendar months.
    val months = listOf(YearMonth.from(startDate), YearMonth.from(today)).distinct()
    // Emits only after every month flow has emitted; for example, today March 3 starts the window
    // at February 25, so two flows are needed.
    combine(months.map(repository::observeActivity)) { results ->
        val days = results.flatMap { it.days }.associateBy { it.date }
        val requested = (0L..6L).map(startDate::plusDays)
        // A gap fails the flow, which the catch below turns into the error state.
        if (requested.any { it !in days }) error("Incomplete activity window")
        RecentActivityState(days = requested.map { day -> days.getValue(day) }, loading = false)
    }.onStart<RecentActivityState> { emit(RecentActivityState()) }
        .catch { failure ->
            if (failure is CancellationException) throw failure
            // This ends the attempt; the next date or refresh value retries.
            emit(
                RecentActivityState(
                    loading = false,
                    error = "No pudimos leer tu actividad. Tus resultados siguen guardados."
                )
            )
        }
}

/** The last seven days of activity for Home; it starts loading. */
data class RecentActivityState(
    val days: List<ActivityDay> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
