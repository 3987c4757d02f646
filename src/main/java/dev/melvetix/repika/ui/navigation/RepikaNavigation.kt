/*
 * Switches the app's top-level screens in Compose. A saveable history of main destination names
 * picks the tab, while the study and collection view models' routes decide whether the study flow,
 * a nested collection screen or a tab screen fills the content area. Tab taps, back presses and
 * the reminder and widget effects all change the history first and then move the view model routes
 * to match. Reminder and widget requests are each handled once, remembered by their string or
 * token across recreation, and wait until the view models are idle and loaded. The bottom bar's
 * measured height is passed to screens as their bottom occlusion, and it is zero while the bar is
 * hidden.
 */
package dev.melvetix.repika.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.reminders.ReminderFacts
import dev.melvetix.repika.ui.collection.CollectionRoute
import dev.melvetix.repika.ui.collection.CollectionScreen
import dev.melvetix.repika.ui.collection.CollectionViewModel
import dev.melvetix.repika.ui.home.DailyStudyScreen
import dev.melvetix.repika.ui.profile.PersonalizationViewModel
import dev.melvetix.repika.ui.profile.LocalAvatar
import dev.melvetix.repika.ui.profile.ProfileScreen
import dev.melvetix.repika.ui.progress.ProgressScreen
import dev.melvetix.repika.ui.progress.ProgressViewModel
import dev.melvetix.repika.ui.settings.SettingsScreen
import dev.melvetix.repika.ui.study.DeckStudySection
import dev.melvetix.repika.ui.study.StudyFlowContent
import dev.melvetix.repika.ui.study.StudyRoute
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.widget.WidgetDestination
import dev.melvetix.repika.widget.WidgetOpenRequest
import dev.melvetix.repika.widget.shouldOpenCardForm
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null personalization removes the avatar button and the profile screen. widgetFacts, when
 * given, is handed to widgetReminderFacts for widget review requests.
 */
@Composable
fun RepikaNavigation(
    study: StudyViewModel,
    collection: CollectionViewModel,
    displayName: String,
    progress: ProgressViewModel,
    developmentTools: @Composable () -> Unit,
    personalization: PersonalizationViewModel? = null,
    reminders: @Composable () -> Unit = {},
    reminderRequest: String? = null,
    widgetRequest: WidgetOpenRequest? = null,
    widgetFacts: (suspend () -> ReminderFacts)? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // While true and personalization is non-null, ProfileScreen replaces all content and the
    // bottom bar is hidden.
    var profileOpen by rememberSaveable { mutableStateOf(false) }
    val state by study.state.collectAsStateWithLifecycle(); val library by collection.state.collectAsStateWithLifecycle()
    val progressState by progress.state.collectAsStateWithLifecycle()
    // The initial destination is derived only when nothing is restored. For example, a study route
    // of SETTINGS starts the history at SETTINGS, and any collection route other than Home starts
    // it at DECKS.
    var history by rememberSaveable {
        val initial = if (state.route == StudyRoute.SETTINGS) MainDestination.SETTINGS
        else if (library.route != CollectionRoute.Home) MainDestination.DECKS
        else MainDestination.HOME
        mutableStateOf(mainHistoryAfterSelection(emptyList(), initial))
    }
    val saveableStateHolder = rememberSaveableStateHolder()
    // History holds enum names as strings so it can be saved, and its last entry is the
    // destination on screen.
    val currentDestination = MainDestination.valueOf(history.last())
    val inStudy = state.route == StudyRoute.SETUP || state.route == StudyRoute.SESSION || state.route == StudyRoute.RESULT
    // Any other collection route, such as a deck or card screen, counts as nested. It takes over
    // the content area whatever the current tab is.
    val inCollection = library.route == CollectionRoute.Home || library.route == CollectionRoute.Decks
    // Example: on PROGRESS with a detailId or reinforcementId set, the bar is hidden so the detail
    // view has the whole screen.
    val showNavigation = !profileOpen && !inStudy && inCollection &&
        (currentDestination != MainDestination.PROGRESS || (progressState.detailId == null && progressState.reinforcementId == null))
    val navigationBusy = state.busy || library.busy
    // Keeps 96 dp until the bar is first measured, and resets when density changes because density
    // is the remember key.
    var navigationHeight by remember(density) { mutableStateOf(96.dp) }
    val bottomOcclusionHeight = if (showNavigation) navigationHeight else 0.dp
    // SETTINGS is a study route, so it goes through the study view model. Every other target first
    // leaves any study route with back(), unless the route is already LIBRARY. PROGRESS needs no
    // collection call because its screen is chosen from history alone.
    fun applyDestination(target: MainDestination) {
        if (target == MainDestination.SETTINGS) study.openSettings()
        else {
            if (state.route != StudyRoute.LIBRARY) study.back()
            when (target) {
                MainDestination.HOME -> collection.showHome()
                MainDestination.DECKS -> collection.showDecks()
                else -> Unit
            }
        }
    }
    fun select(target: MainDestination) {
        // Reads the view models' live state rather than the composed snapshot, so a tap that lands
        // in the same frame as a busy change is still ignored.
        if (study.state.value.busy || collection.state.value.busy) return
        // Clearing focus and hiding the keyboard stops a text field from keeping the keyboard open
        // over the new tab.
        focusManager.clearFocus()
        keyboard?.hide()
        history = mainHistoryAfterSelection(history, target)
        applyDestination(target)
    }
    var handledReminder by rememberSaveable { mutableStateOf<String?>(null) }
    // The effect restarts whenever a key changes. It returns early until settings and overview are
    // loaded and nothing is busy or loading, and it then runs once per distinct reminderRequest.
    LaunchedEffect(reminderRequest, state.settings, state.busy, state.loading, state.overview != null) {
        if (reminderRequest == null || handledReminder == reminderRequest || state.settings == null ||
            state.overview == null || state.busy || state.loading) return@LaunchedEffect
        // A failure to read facts still marks this reminder as handled, so it is not retried.
        // Cancellation is rethrown so the Exception catch does not swallow it when the keys
        // change.
        val facts = try {
            withContext(Dispatchers.IO) { reminderFacts(context) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            handledReminder = reminderRequest
            return@LaunchedEffect
        }
        handledReminder = reminderRequest
        profileOpen = false
        // Resets the history to HOME alone, so back cannot return to the tab that was open before
        // the reminder.
        history = mainHistoryAfterSelection(emptyList(), MainDestination.HOME)
        collection.showHome()
        // A recoverable session wins over due cards. A scheduled review is set up only when
        // dueCards is above zero, and otherwise the home screen is left as is.
        facts.recoverableId?.let {
            study.continueSession(UUID.fromString(it))
            return@LaunchedEffect
        }
        if (facts.dueCards > 0) study.setup(ReviewMode.SCHEDULED, emptySet(), context = StudyContext.SMART)
    }
    // Back steps through the main destination history while the bottom navigation is shown.
    BackHandler(enabled = showNavigation && history.size > 1) {
        // The handler stays enabled while busy, so a back press during a busy state is consumed
        // and does nothing.
        if (!navigationBusy) {
            history = history.dropLast(1)
            applyDestination(MainDestination.valueOf(history.last()))
        }
    }
    var handledWidget by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(widgetRequest, state.busy, state.loading, state.settings != null, library.busy, library.loading, library.dataError) {
        val requested = widgetRequest ?: return@LaunchedEffect
        // Unlike reminders, a widget request is marked handled only after its work starts. A
        // failed facts read leaves it pending, so it retries on the next key change.
        if (handledWidget == requested.token || navigationBusy || state.loading || library.loading ||
            library.dataError
        ) return@LaunchedEffect
        // Only REVIEW waits for settings. ADD and PROGRESS proceed as soon as nothing is busy or
        // loading.
        if (requested.destination == WidgetDestination.REVIEW && state.settings == null) return@LaunchedEffect
        profileOpen = false
        when (requested.destination) {
            WidgetDestination.REVIEW -> {
                val facts = try {
                    withContext(Dispatchers.IO) { widgetReminderFacts(widgetFacts, context) }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    return@LaunchedEffect
                }
                handledWidget = requested.token
                history = mainHistoryAfterSelection(emptyList(), MainDestination.HOME)
                collection.showHome()
                facts.recoverableId?.let {
                    study.continueSession(UUID.fromString(it))
                    return@LaunchedEffect
                }
                // With no recoverable session and no due cards, back() leaves any study route so
                // the home screen shows.
                if (facts.dueCards > 0) study.setup(ReviewMode.SCHEDULED, emptySet(), context = StudyContext.SMART) else study.back()
            }
            WidgetDestination.ADD -> {
                handledWidget = requested.token
                // shouldOpenCardForm receives whether the card form is already open. Routing
                // through select also records HOME in the history before the form opens.
                if (shouldOpenCardForm(library.route == CollectionRoute.CardForm)) {
                    select(MainDestination.HOME)
                    collection.createCard()
                }
            }
            WidgetDestination.PROGRESS -> {
                handledWidget = requested.token
                // showHome runs first so the collection is at top level and inCollection lets the
                // progress screen render.
                collection.showHome()
                select(MainDestination.PROGRESS)
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Content is centered and capped at 680 dp wide, while the bottom bar spans the full
        // width.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Box(
                Modifier.widthIn(max = 680.dp).fillMaxSize(),
            ) {
                if (profileOpen && personalization != null) ProfileScreen(personalization) { profileOpen = false }
                else if (!inStudy) {
                    // Nested collection screens are keyed by destination, route, deck and card, so
                    // each deck or card screen keeps its own saved state. Top-level screens are
                    // keyed by destination alone.
                    val screenKey = if (!inCollection) {
                        "${currentDestination.name}:${library.route.name}:${library.deckId}:${library.cardId}"
                    } else {
                        currentDestination.name
                    }
                    saveableStateHolder.SaveableStateProvider(screenKey) {
                        // PROGRESS and SETTINGS render only at collection top level. Otherwise
                        // CollectionScreen draws the nested route.
                        if (inCollection && currentDestination != MainDestination.HOME && currentDestination != MainDestination.DECKS) {
                            when (currentDestination) {
                                // The progress screen receives the set of current deck ids.
                                MainDestination.PROGRESS -> ProgressScreen(state, study, library.decks.map { it.deck.id }.toSet(), bottomOcclusionHeight, progress)
                                MainDestination.SETTINGS -> SettingsScreen(state, study, bottomOcclusionHeight, developmentTools, personalization, reminders)
                                else -> Unit
                            }
                        } else {
                            // CollectionScreen takes a per-deck study section, the home content
                            // and the route matching the current tab, HOME or DECKS.
                            CollectionScreen(
                                collection,
                                displayName,
                                { deckId ->
                                    deckId?.let { DeckStudySection(state, study, it) }
                                },
                                true,
                                {
                                    val activity by progress.homeActivity.collectAsStateWithLifecycle()
                                    DailyStudyScreen(
                                        displayName,
                                        library.decks,
                                        state,
                                        study,
                                        { collection.createCard() },
                                        collection::openDeck,
                                        bottomOcclusionHeight,
                                        activity,
                                        study::startDailyReview,
                                        if (personalization == null) null else {
                                            {
                                                // The avatar button reads the personalization state
                                                // and opens the profile screen when tapped.
                                                val personal by personalization.state.collectAsStateWithLifecycle()
                                                Surface(
                                                    onClick = { profileOpen = true },
                                                    modifier = Modifier.size(56.dp).semantics { contentDescription = "Abrir perfil" },
                                                    shape = CircleShape,
                                                ) {
                                                    LocalAvatar(personal.profile, personalization.media, Modifier.fillMaxSize())
                                                }
                                            }
                                        },
                                        RetryHomeActivityFunction(progress),
                                    )
                                },
                                when (currentDestination) {
                                    MainDestination.DECKS -> CollectionRoute.Decks
                                    else -> CollectionRoute.Home
                                },
                                state.overview?.deckReviewDates.orEmpty(),
                                state.overview?.overdueDecks.orEmpty(),
                                bottomOcclusionHeight,
                            )
                        }
                    }
                }
                else StudyFlowContent(state, study, library.decks)
            }
        }
        // The bar's measured height feeds navigationHeight, converted from pixels to dp, so
        // screens get its real occlusion. It is disabled while either view model is busy.
        if (showNavigation) AppBottomNavigation(
            currentDestination,
            enabled = !navigationBusy,
            modifier = Modifier.align(Alignment.BottomCenter).onSizeChanged {
                navigationHeight = with(density) { it.height.toDp() }
            },
        ) { select(it) }
    }
}
