/*
 * Drives the study screens from one MutableStateFlow of StudyUiState. Three jobs follow sources:
 * preferences, the overview derived from the settings, and the session on screen. Each refresh
 * cancels the job it replaces. Work that writes goes through act, which refuses while busy. Route
 * changes go through go, which stops following the session outside SESSION and RESULT. The route
 * and the session id are kept in SavedStateHandle, so init can follow the session again after
 * process death.
 */
package dev.melvetix.repika.ui.study

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.StudyRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.DefaultEvaluationMethod
import dev.melvetix.repika.data.preferences.StudySettings
import dev.melvetix.repika.domain.review.AttemptToken
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudyOverview
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * The study flow over [repository]: overview, setup, the session on screen and its result, and the
 * study settings kept in [preferences]. The route and the session on screen outlive the process in
 * [saved].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StudyViewModel(
    internal val repository: StudyRepository,
    private val saved: SavedStateHandle,
    private val preferences: DataStoreStudyPreferences,
) : ViewModel() {
    /**
     * Starts from restored(), so init below can tell which route came back.
     */
    internal val mutableState = MutableStateFlow(restored())
    val state: StateFlow<StudyUiState> = mutableState.asStateFlow()
    private var settingsJob: Job? = null
    private var overviewJob: Job? = null
    private var sessionJob: Job? = null

    /**
     * Settings start first. The overview waits for non-null settings, so it produces nothing until
     * preferences deliver.
     */
    init {
        refreshSettings()
        refreshOverview()
        // restored() keeps these two routes only when a session id was saved, so the lookup here
        // normally finds it.
        if (state.value.route == StudyRoute.SESSION || state.value.route == StudyRoute.RESULT) {
            saved.get<UUID>("session")?.let(::watch)
        }
    }

    /** Setup is not restored: its choices are not saved. */
    private fun restored(): StudyUiState {
        // && binds tighter than ||. SETTINGS is always kept, any other route except SETUP is kept
        // only with a saved session, and everything else becomes LIBRARY. For example, SESSION
        // with an id stays SESSION, while RESULT without one becomes LIBRARY.
        val route = saved.get<StudyRoute>("route")
            ?.takeIf { it == StudyRoute.SETTINGS || it != StudyRoute.SETUP && saved.get<UUID>("session") != null }
        return StudyUiState(route = route ?: StudyRoute.LIBRARY)
    }

    /**
     * After a failure the collection ends; calling this again is the way to retry.
     */
    fun refreshSettings() {
        settingsJob?.cancel()
        mutableState.value = state.value.copy(settingsError = null)
        settingsJob = viewModelScope.launch {
            preferences.observe()
                .catch { mutableState.value = state.value.copy(settingsError = "No pudimos leer tus ajustes de estudio.") }
                .collect { mutableState.value = state.value.copy(settings = it, settingsError = null) }
        }
    }

    /** The overview follows the settings' session size and deck review days. */
    fun refreshOverview() {
        // distinctUntilChanged keeps every unrelated state write from restarting the chain.
        // transformLatest drops work for older settings once newer ones arrive.
        overviewJob?.cancel()
        mutableState.value = state.value.copy(error = null)
        overviewJob = viewModelScope.launch {
            state.mapNotNull { it.settings }.distinctUntilChanged()
                .transformLatest<StudySettings, StudyOverview> { emitOverviewFor(this@StudyViewModel, it) }
                .transformLatest<StudyOverview, Pair<StudyOverview, Int?>> { emitOverviewSnapshot(this@StudyViewModel, it) }
                .catch { mutableState.value = state.value.copy(error = "No pudimos consultar tus repasos.") }
                .collect(OverviewCollector(this@StudyViewModel))
        }
    }

    fun openSettings() = go(StudyRoute.SETTINGS)

    /** Leaves the study flow; an active session on screen is paused first. */
    fun back() {
        // Ignored while an action runs, so a pause cannot be skipped or doubled.
        if (state.value.busy) return
        val session = state.value.snapshot?.session
        // Only an active session on the session screen is paused, and the route changes inside the
        // same action, after pause returns.
        if (state.value.route == StudyRoute.SESSION && session?.status == SessionStatus.ACTIVE) {
            act { repository.pause(session.id); go(StudyRoute.LIBRARY) }
        } else {
            go(StudyRoute.LIBRARY)
        }
    }

    /** Opens the setup of a session; FREE mode always has the FREE context. */
    fun setup(
        mode: ReviewMode,
        deckIds: Collection<UUID>,
        onlyDifficult: Boolean = false,
        context: StudyContext = StudyContext.DECK,
    ) {
        // Null while settings are still unread, which leaves the method unchosen and CLASSIC.
        val method = state.value.settings?.defaultMethod
        // methodChosen is true only for a fixed default. ASK_EVERY_TIME or missing settings leave
        // it false, and only a MULTIPLE_CHOICE default selects that method.
        go(StudyRoute.SETUP) {
            copy(
                mode = mode,
                context = if (mode == ReviewMode.FREE) StudyContext.FREE else context,
                selectedDecks = deckIds.toSet(),
                difficultOnly = onlyDifficult,
                methodChosen = method != null && method != DefaultEvaluationMethod.ASK_EVERY_TIME,
                evaluationMethod = if (method == DefaultEvaluationMethod.MULTIPLE_CHOICE) EvaluationMethod.MULTIPLE_CHOICE else EvaluationMethod.CLASSIC,
            )
        }
    }

    /** The day's smart scheduled review over every deck, as a reminder opens it. */
    fun startDailyReview() = setup(ReviewMode.SCHEDULED, emptySet(), context = StudyContext.SMART)

    /**
     * A second tap on the same deck removes it.
     */
    fun toggleDeck(id: UUID) {
        val selected = state.value.selectedDecks
        mutableState.value = state.value.copy(selectedDecks = if (id in selected) selected - id else selected + id)
    }

    fun chooseMethod(method: EvaluationMethod) {
        mutableState.value = state.value.copy(evaluationMethod = method, methodChosen = true)
    }

    fun start() {
        val setup = state.value
        // Without loaded settings the call does nothing and busy is never set.
        val settings = setup.settings ?: return
        act {
            val id = repository.start(
                setup.mode, setup.selectedDecks, setup.difficultOnly, settings.profile,
                evaluationMethod = setup.evaluationMethod, limit = settings.sessionSize,
                context = setup.context, deckReviewDays = settings.deckReviewDays,
            )
            // The screen moves to the session only after the repository returns its id.
            show(id, StudyRoute.SESSION)
        }
    }

    fun continueSession(id: UUID) {
        act { repository.resume(id); show(id, StudyRoute.SESSION) }
    }

    fun reveal(token: AttemptToken) {
        act { repository.reveal(token) }
    }

    /** False when the rating is not taken: another action runs or [token] is not on screen. */
    fun rate(token: AttemptToken, result: ReviewResult): Boolean =
        state.value.snapshot?.card?.token == token && act { repository.answer(token, result) }

    /** A null option is "No lo sé". */
    fun choose(token: AttemptToken, optionId: UUID?) {
        act { repository.choose(token, optionId) }
    }

    fun continueQuestion(token: AttemptToken) {
        act { repository.continueQuestion(token) }
    }

    /** Ends the session and shows its summary; [discard] abandons it, dropping its pending attempts. */
    fun finish(id: UUID, discard: Boolean) {
        // show switches to RESULT and keeps following the session there.
        act { repository.finish(id, abandon = discard); show(id, StudyRoute.RESULT) }
    }

    /**
     * The preference setters go through act, so they are refused while any study action is
     * running.
     */
    fun setGlobalProfile(profile: ReviewProfile) {
        act { preferences.setGlobalProfile(profile) }
    }

    fun setDeckReviewDays(days: Int) {
        act { preferences.setDeckReviewDays(days) }
    }

    fun setSessionSize(size: Int) {
        act { preferences.setSessionSize(size) }
    }

    fun setDefaultMethod(method: DefaultEvaluationMethod) {
        act { preferences.setDefaultMethod(method) }
    }

    /** Runs [action] through [operation] unless another one runs; false when refused. */
    private fun act(action: suspend () -> Unit): Boolean {
        // busy is set synchronously before launching, so a second call in the same frame sees it
        // and is refused.
        if (state.value.busy) return false
        mutableState.value = state.value.copy(busy = true, error = null)
        viewModelScope.launch { operation(action) }
        // True means accepted, not finished.
        return true
    }

    /** Routes outside the session and its result stop following the session. */
    private fun go(route: StudyRoute, update: StudyUiState.() -> StudyUiState = { this }) {
        // The update runs first; the route is then forced and the error cleared, so update cannot
        // override either.
        val next = state.value.update().copy(route = route, error = null)
        // Leaving the session routes cancels the watch, forgets the saved id and drops the
        // snapshot, so a restore will not reopen that session.
        if (route != StudyRoute.SESSION && route != StudyRoute.RESULT) {
            sessionJob?.cancel()
            saved.remove<UUID>("session")
            mutableState.value = next.copy(snapshot = null, loading = false)
        } else {
            mutableState.value = next
        }
        saved["route"] = route
    }

    /**
     * go comes before watch, so the route is in place when the first snapshot is checked.
     */
    private fun show(id: UUID, route: StudyRoute) {
        go(route)
        watch(id)
    }

    /** Follows session [id]; once it is closed, the session screen turns into its result. */
    private fun watch(id: UUID) {
        // Only one session is followed at a time, and its id is saved for restoring.
        sessionJob?.cancel()
        saved["session"] = id
        // A snapshot of the same session is kept, so continuing it shows no loading gap; one from
        // another session is dropped.
        val current = state.value.snapshot?.takeIf { it.session.id == id }
        mutableState.value = state.value.copy(snapshot = current, loading = current == null)
        sessionJob = viewModelScope.launch {
            repository.observeSession(id)
                .catch { mutableState.value = state.value.copy(loading = false, error = "No pudimos recuperar la sesión.") }
                .collect { snapshot ->
                    mutableState.value = state.value.copy(snapshot = snapshot, loading = false)
                    // Any status other than ACTIVE or PAUSED counts as closed.
                    val open = snapshot.session.status == SessionStatus.ACTIVE || snapshot.session.status == SessionStatus.PAUSED
                    // Only the session screen turns into its result. On RESULT, the watch keeps
                    // updating the snapshot.
                    if (!open && state.value.route == StudyRoute.SESSION) go(StudyRoute.RESULT)
                }
        }
    }
}
