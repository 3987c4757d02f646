/*
 * Keeps the state of the progress screens and fills it from StudyProgressRepository flows. Every
 * navigation call goes through change. change writes the new state, copies the navigational fields
 * into SavedStateHandle and usually calls read. read cancels the previous collection. Only between
 * start and stop does it collect the single flow that source picks for the current view. Home's
 * seven-day activity is a separate flow, kept while subscribed and nudged by bumping homeRefresh.
 * The paging counters for history and session cards are plain fields that are never saved.
 */
package dev.melvetix.repika.ui.progress

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.StudyProgressRepository
import dev.melvetix.repika.domain.progress.ActivityMonth
import dev.melvetix.repika.domain.progress.HistoryPage
import dev.melvetix.repika.domain.progress.ProgressSummary
import dev.melvetix.repika.domain.progress.ReinforcementPage
import dev.melvetix.repika.domain.progress.SessionDetail
import dev.melvetix.repika.ui.home.RecentActivityState
import dev.melvetix.repika.ui.home.recentActivity
import java.time.Clock
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The section on screen. SUMMARY is the default and the fallback when nothing was saved. source
 * picks the repository flow by this value unless a detail is open.
 */
enum class ProgressSection(val label: String) {
    SUMMARY("Resumen"),
    ACTIVITY("Actividad"),
    HISTORY("Historial"),
    REINFORCEMENT("Refuerzo"),
}

/**
 * Changing the order never triggers a read: the rows are reordered from the ones already loaded.
 */
enum class ReinforcementOrder(val label: String) {
    DIFFICULTY("Dificultad"),
    RECENT("Más recientes"),
    ALPHABETICAL("Alfabético"),
}

/** One error slot serves the section list and both details. */
data class ProgressUiState(
    val section: ProgressSection = ProgressSection.SUMMARY,
    val summary: ProgressSummary? = null,
    val activity: ActivityMonth? = null,
    val history: HistoryPage? = null,
    val reinforcement: ReinforcementPage? = null,
    val detailId: UUID? = null,
    val detail: SessionDetail? = null,
    val reinforcementId: UUID? = null,
    val month: YearMonth = YearMonth.now(),
    val selectedDay: LocalDate = LocalDate.now(),
    val historyDay: LocalDate? = null,
    val reinforcementQuery: String = "",
    val reinforcementOrder: ReinforcementOrder = ReinforcementOrder.DIFFICULTY,
    val reinforcementVisible: Int = PAGE,
    val loading: Boolean = true,
    val error: String? = null,
)

/**
 * The paging step. The history limit, the card limit and the number of visible reinforcement rows
 * all start at 20 and grow by 20, so two moreHistory calls ask for 60.
 */
private const val PAGE = 20

/**
 * Reads what the open section or detail shows, from [start] until [stop]; every other call changes
 * what is read. Section, month, days, open details, query and order outlive the process in [saved].
 */
class ProgressViewModel(
    private val repository: StudyProgressRepository,
    private val saved: SavedStateHandle,
) : ViewModel() {
    /**
     * Built from the saved handle, so a restored process reopens the same section, month and
     * details. Its loading flag stays true until the first read delivers.
     */
    private val mutableState = MutableStateFlow(restored())
    val state: StateFlow<ProgressUiState> = mutableState.asStateFlow()
    /**
     * A counter handed to recentActivity. retryHomeActivity only has to change its value.
     */
    private val homeRefresh = MutableStateFlow(0)

    /** Home's last seven days, read while Home shows them. */
    val homeActivity: StateFlow<RecentActivityState> =
        recentActivity(repository, Clock.systemDefaultZone(), ZoneId.systemDefault(), homeRefresh)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RecentActivityState())

    /**
     * Gates read. Changes made before start or after stop update the state but launch nothing.
     */
    private var started = false
    /**
     * The one live collection. It is cancelled before every new read, so only one source writes
     * into the state at a time.
     */
    private var reading: Job? = null
    /**
     * Not saved: after process death, history and cards load the first 20 rows again.
     */
    private var historyLimit = PAGE
    private var cardLimit = PAGE

    fun retryHomeActivity() {
        homeRefresh.value++
    }

    /**
     * The flag is set before read, since read returns early while it is false.
     */
    fun start() {
        started = true
        read()
    }

    /**
     * Cancels the collection but leaves the loaded data in the state, so the screen keeps showing
     * it.
     */
    fun stop() {
        started = false
        reading?.cancel()
    }

    /**
     * Reads the same view again and clears the error.
     */
    fun retry() = read()

    /**
     * Data from the previous section stays in the state; only the new section's source is read.
     */
    fun section(section: ProgressSection) = change { copy(section = section) }

    /**
     * Clears both details, so source falls back to the section's own flow.
     */
    fun back() = change { copy(detailId = null, detail = null, reinforcementId = null) }

    /** The old month's grid is dropped so title and calendar never disagree. */
    fun moveMonth(delta: Int) = change { copy(month = month.plusMonths(delta.toLong()), activity = null) }

    /**
     * The selected day lies inside the month already read, so no read is needed.
     */
    fun selectDay(day: LocalDate) = change(read = false) { copy(selectedDay = day) }

    /** Shows the history of [day], or of every day when null. */
    fun historyForDay(day: LocalDate?) {
        // Reset before change reads, so a new day filter starts at 20 rows.
        historyLimit = PAGE
        // history is nulled so rows of the previous filter never show under the new one.
        change { copy(section = ProgressSection.HISTORY, historyDay = day, history = null) }
    }

    /**
     * The old page stays visible until the longer one arrives; 20 rows become 40.
     */
    fun moreHistory() {
        historyLimit += PAGE
        read()
    }

    /**
     * Each opened session starts again at 20 cards.
     */
    fun openSession(id: UUID) {
        cardLimit = PAGE
        change { copy(detailId = id, detail = null) }
    }

    fun moreCards() {
        cardLimit += PAGE
        read()
    }

    /**
     * The query filters rows already read, so it only changes and saves the state.
     */
    fun searchReinforcement(query: String) = change(read = false) { copy(reinforcementQuery = query) }

    fun orderReinforcement(order: ReinforcementOrder) = change(read = false) { copy(reinforcementOrder = order) }

    /**
     * Saved without a read. source sees the id on the next read.
     */
    fun openReinforcement(id: UUID) = change(read = false) { copy(reinforcementId = id) }

    /** Shows more of the rows already read. */
    fun moreReinforcement() = change(read = false) { copy(reinforcementVisible = reinforcementVisible + PAGE) }

    /**
     * Applies update to the current state and publishes it. It then saves only the navigational
     * fields, all of them types a saved-state Bundle accepts. Data, loading, error and
     * reinforcementVisible are never saved.
     */
    private fun change(read: Boolean = true, update: ProgressUiState.() -> ProgressUiState) {
        val next = state.value.update()
        mutableState.value = next
        saved["section"] = next.section
        saved["month"] = next.month
        saved["selectedDay"] = next.selectedDay
        saved["historyDay"] = next.historyDay
        saved["detailId"] = next.detailId
        saved["reinforcementId"] = next.reinforcementId
        saved["query"] = next.reinforcementQuery
        saved["order"] = next.reinforcementOrder
        // Saving happens before the read, so a read that fails still leaves the view restorable.
        if (read) read()
    }

    /** Follows the source of the current view until the view changes or a read fails; [retry] starts it again. */
    private fun read() {
        // The cancel comes before the started check, so a change after stop still ends any
        // leftover collection.
        reading?.cancel()
        if (!started) return
        val now = state.value
        // Old data stays in the state while loading; only the flag and the error change.
        mutableState.value = now.copy(loading = true, error = null)
        // Each emission applies its function to the current state.value, not to now, so changes
        // made during the read, such as a query or a day, survive. After catch, the collection
        // ends and nothing updates until retry or another change.
        reading = viewModelScope.launch {
            source(now)
                .catch { mutableState.value = state.value.copy(loading = false, error = "No pudimos leer tu progreso. Tus resultados siguen guardados.") }
                .collect { apply -> mutableState.value = apply(state.value).copy(loading = false, error = null) }
        }
    }

    /**
     * Emits update functions, so each branch fills only its own field. Order decides: an open
     * session detail wins over reinforcement, which wins over the section.
     */
    private fun source(now: ProgressUiState): Flow<(ProgressUiState) -> ProgressUiState> = when {
        now.detailId != null -> repository.observeHistoryDetail(now.detailId, cardLimit).map { detail -> { it.copy(detail = detail) } }
        // The limit is one below Int.MAX_VALUE, so asking for one more row gives exactly
        // Int.MAX_VALUE instead of overflowing.
        now.reinforcementId != null || now.section == ProgressSection.REINFORCEMENT ->
            // Every card (the read asks for one row past its limit): the screen counts, searches, orders, pages and practises them itself.
            repository.observeReinforcement(Int.MAX_VALUE - 1).map { page -> { it.copy(reinforcement = page) } }
        now.section == ProgressSection.SUMMARY -> repository.observeProgressSummary().map { summary -> { it.copy(summary = summary) } }
        // Follows the month on screen. moveMonth changes it and triggers a new read.
        now.section == ProgressSection.ACTIVITY -> repository.observeActivity(now.month).map { month -> { it.copy(activity = month) } }
        else -> repository.observeHistory(historyLimit, now.historyDay).map { page -> { it.copy(history = page) } }
    }

    /**
     * Missing keys fall back to the defaults. Limits, visible rows and all data start fresh.
     */
    private fun restored() = ProgressUiState(
        section = saved["section"] ?: ProgressSection.SUMMARY,
        detailId = saved["detailId"],
        reinforcementId = saved["reinforcementId"],
        month = saved["month"] ?: YearMonth.now(),
        selectedDay = saved["selectedDay"] ?: LocalDate.now(),
        historyDay = saved["historyDay"],
        reinforcementQuery = saved["query"] ?: "",
        reinforcementOrder = saved["order"] ?: ReinforcementOrder.DIFFICULTY,
    )
}
