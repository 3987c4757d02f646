/*
 * Tests the study screens with Compose under Robolectric: choosing practice, starting sessions,
 * rating by button, swipe and options, pausing, finishing, saving settings, refusals and restoring
 * after process death. Construction builds two decks in an in-memory database: english with dog,
 * cat and bird, and french with chien. show() stores the default evaluation method, builds a
 * StudyViewModel and hosts whichever screen its route names, then waits for the first overview;
 * begin() then starts a session straight from the view model without the setup screen. Tests check
 * both the screen text and the view model's state.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.RoomStudyRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.toEntity
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.DefaultEvaluationMethod
import dev.melvetix.repika.data.preferences.DefaultEvaluationMethod.ASK_EVERY_TIME
import dev.melvetix.repika.data.preferences.DefaultEvaluationMethod.CLASSIC
import dev.melvetix.repika.data.preferences.StudySettings
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.review.AttemptToken
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.ReviewState
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyCard
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.ui.settings.SettingsScreen
import dev.melvetix.repika.ui.theme.RepikaTheme
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 400 by 2000 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class StudyScreensTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()

    /**
     * A new instance per test gives each test its own empty in-memory database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), RepikaDatabase::class.java).build()
    private val repository = RoomStudyRepository(db)
    private val storeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because folder.root throws until the TemporaryFolder rule has created the folder, and
     * the rule runs after field initialisers.
     */
    private val preferences by lazy { DataStoreStudyPreferences(PreferenceDataStoreFactory.create(scope = storeScope) { File(folder.root, "study.preferences_pb") }) }
    private val cards = mutableMapOf<String, UUID>()
    /**
     * Initialisers run in order, so cards and db must be declared above these two decks, which
     * fill them during construction.
     */
    private val english = deck("Inglés", "dog:perro", "cat:gato", "bird:pájaro")
    private val french = deck("Francés", "chien:chucho")

    @After
    fun close() {
        storeScope.cancel()
        db.close()
    }

    /**
     * Each pair is "front:back", split on the colon; cards maps each front to its id.
     */
    private fun deck(name: String, vararg pairs: String) = runBlocking {
        RoomDeckRepository(db).save(null, DeckInput(name)).also { deck ->
            pairs.map { it.split(':') }.forEach { (front, back) -> cards[front] = RoomFlashcardRepository(db).save(null, CardInput(deck, front, back), false) }
        }
    }

    /** Hosts the study screens as RepikaNavigation does: the flow, Settings, or the deck detail's section. */
    private fun show(method: DefaultEvaluationMethod = CLASSIC, saved: SavedStateHandle = SavedStateHandle()): StudyViewModel {
        // Stored before the view model exists, so its first read of the settings sees this method.
        runBlocking { preferences.setDefaultMethod(method) }
        val vm = StudyViewModel(repository, saved, preferences)
        // Decks are read once, so decks made after show() do not appear.
        val decks = runBlocking { RoomDeckRepository(db).observeDecks().first() }
        compose.setContent {
            RepikaTheme(darkTheme = false) {
                val state by vm.state.collectAsStateWithLifecycle()
                // Each route gets the screen it shows in the app; the library route always shows
                // the english deck's section.
                when (state.route) {
                    StudyRoute.SETUP, StudyRoute.SESSION, StudyRoute.RESULT -> StudyFlowContent(state, vm, decks)
                    StudyRoute.SETTINGS -> SettingsScreen(state, vm)
                    StudyRoute.LIBRARY -> DeckStudySection(state, vm, english)
                }
            }
        }
        // Waits until the view model has loaded its first overview, so tests start from a ready
        // screen.
        until { vm.state.value.overview != null }
        return vm
    }

    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    private fun waitFor(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Only a node inside a dialog matches, so text also shown behind the dialog is not picked.
     */
    private fun dialogChoice(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    /**
     * Throws if no session or no current card is on screen.
     */
    private fun StudyViewModel.card(): StudyCard = state.value.snapshot!!.card!!

    private fun begin(vm: StudyViewModel, mode: ReviewMode, deck: UUID) {
        vm.setup(mode, listOf(deck))
        vm.start()
        // Returns only once the session's first card has loaded.
        until { vm.state.value.snapshot?.card != null }
    }

    /** Turns the card and waits until it can be rated. */
    private fun reveal() {
        click("Ver significado")
        // The rating button turns enabled only after the reveal.
        until { compose.onAllNodes(hasText("La recordé") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun freePracticeFromADeckChoosesDecksAndTheMethod() {
        // Asking every time means no evaluation method is chosen in advance.
        val vm = show(ASK_EVERY_TIME)
        click("Práctica personalizada")
        waitFor("3 tarjetas disponibles en tu selección")
        // With only English selected (3 cards) and no method chosen, the session cannot start yet.
        compose.onNodeWithText("Iniciar sesión").assertIsNotEnabled()
        compose.onNodeWithTag("practice_deck_$french").performClick()
        // Adding French's one card gives 4.
        waitFor("4 tarjetas disponibles en tu selección")
        compose.onNodeWithTag("evaluation_method").performClick()
        click("Tarjeta clásica")
        compose.onNodeWithText("Iniciar sesión").assertIsEnabled().performClick()
        waitFor("0 de 4 tarjetas completadas")
        val session = vm.state.value.snapshot!!.session
        // Free practice from here runs in free mode and context with the chosen classic card.
        assertEquals(listOf(ReviewMode.FREE, StudyContext.FREE, EvaluationMethod.CLASSIC), listOf(session.mode, session.context, session.evaluationMethod))
    }

    @Test
    fun scheduledReviewFromHomeTakesTheSmartSelection() {
        val vm = show()
        vm.startDailyReview()
        // The daily review includes every deck.
        waitFor("Se incluyen todos tus mazos.")
        click("Iniciar sesión")
        waitFor("Selección inteligente")
        val session = vm.state.value.snapshot!!.session
        // Starting it gives a scheduled session in the smart context.
        assertEquals(listOf(ReviewMode.SCHEDULED, StudyContext.SMART), listOf(session.mode, session.context))
    }

    @Test
    fun difficultOnlyPracticeHoldsOnlyCardsThatNeedReinforcement() {
        val vm = show()
        // One failed scheduled result marks dog as needing reinforcement; it is written straight
        // through the DAO.
        val hard = ReviewState(cards.getValue("dog"), LocalDate.now(), totalScheduledFailed = 1, recentScheduledResults = listOf(ReviewResult.INCORRECT))
        runBlocking { db.studyDao().updateState(hard.toEntity()) }
        // The overview counts the one difficult card.
        waitFor("Practicar tarjetas difíciles (1)")
        click("Practicar tarjetas difíciles (1)")
        waitFor("1 tarjeta disponible en tu selección")
        click("Iniciar sesión")
        waitFor("0 de 1 tarjetas completadas")
        // The session holds only dog.
        assertEquals("dog", vm.card().front)
    }

    @Test
    fun classicCardIsRevealedAndRatedByButton() {
        val vm = show()
        begin(vm, ReviewMode.SCHEDULED, french)
        // Rating is disabled until the card is turned.
        compose.onNodeWithText("La recordé").assertIsNotEnabled()
        reveal()
        compose.onNodeWithTag("flashcard_back").assertExists()
        click("La recordé")
        waitFor("Sesión completada")
        // French has one card, so one correct rating ends the session with one remembered at the
        // first attempt.
        compose.onNodeWithText("Recordadas al primer intento: 1").assertExists()
    }

    @Test
    fun classicCardIsRatedBySwipe() {
        val vm = show()
        begin(vm, ReviewMode.SCHEDULED, english)
        reveal()
        // A left swipe counts the first card as needing reinforcement.
        compose.onNodeWithTag("flashcard_face").performTouchInput { swipeLeft() }
        until { vm.state.value.snapshot!!.summary.neededReinforcement == 1 }
        reveal()
        // A right swipe counts the next card as remembered at the first attempt.
        compose.onNodeWithTag("flashcard_face").performTouchInput { swipeRight() }
        until { vm.state.value.snapshot!!.summary.rememberedFirst == 1 }
    }

    @Test
    fun multipleChoiceNoLoSeCountsAsNotKnownAndContinueMovesOn() {
        val vm = show(DefaultEvaluationMethod.MULTIPLE_CHOICE)
        begin(vm, ReviewMode.SCHEDULED, english)
        val first = vm.card().token
        click("No lo sé")
        waitFor("↻ Respuesta registrada · Necesita refuerzo")
        // "No lo sé" records the question's result as INCORRECT.
        assertEquals(ReviewResult.INCORRECT, vm.card().question!!.result)
        compose.onNodeWithTag("study_continue").performClick()
        // The token changes once continue has moved to the next attempt.
        until { vm.card().token != first }
        // Tapping the option whose id is the correct one records the card as remembered.
        compose.onNodeWithTag("option_${vm.card().question!!.correctOptionId}").performClick()
        waitFor("✓ Respuesta registrada · La recordé")
    }

    @Test
    fun backPausesAndContinueResumes() {
        val vm = show()
        begin(vm, ReviewMode.SCHEDULED, english)
        click("Pausar y volver")
        // Pausing leaves the session open, now PAUSED in the overview.
        until { vm.state.value.overview?.openSession?.status == SessionStatus.PAUSED }
        click("Continuar repaso")
        waitFor("Pausar y volver")
        // Continuing turns the same session ACTIVE again, back at the unturned card.
        until { vm.state.value.snapshot?.session?.status == SessionStatus.ACTIVE }
        compose.onNodeWithText("Ver significado").assertExists()
    }

    @Test
    fun finishWithSaveShowsTheSummary() {
        val vm = show()
        begin(vm, ReviewMode.SCHEDULED, english)
        reveal()
        click("La recordé")
        // One of english's three cards is rated before finishing.
        until { vm.state.value.snapshot!!.finished == 1 }
        click("Terminar")
        dialogChoice("Guardar y finalizar")
        waitFor("Sesión finalizada")
        compose.onNodeWithText("Tarjetas estudiadas: 1").assertExists()
        // Saving keeps the one rating; the two cards never rated count as not evaluated.
        compose.onNodeWithText("Sin evaluar: 2").assertExists()
    }

    @Test
    fun finishWithDiscardDropsThePendingAttempts() {
        val vm = show()
        begin(vm, ReviewMode.SCHEDULED, english)
        click("Terminar")
        dialogChoice("Descartar evaluaciones")
        waitFor("Sesión abandonada")
        // Discarding leaves all three cards not evaluated.
        compose.onNodeWithText("Sin evaluar: 3").assertExists()
        // The abandoned session is closed: no open session, and the latest result is ABANDONED.
        until { vm.state.value.overview?.let { it.openSession == null && it.latestResult?.status == SessionStatus.ABANDONED } == true }
    }

    @Test
    fun studySettingsAreSavedAndUsedByTheNextSession() {
        val vm = show()
        vm.openSettings()
        // Each setting's row paired with the dialog choice to pick for it.
        listOf("global_profile" to "Equilibrado · máximo 15 días", "deck_frequency" to "Cada 15 días", "session_size" to "Corta · 10 tarjetas", "default_method" to "Tres opciones")
            .forEach { (row, choice) ->
                compose.onNodeWithTag(row).performClick()
                dialogChoice(choice)
                // Waits until the view model is no longer busy before opening the next row.
                until { !vm.state.value.busy }
            }
        // The four choices map to the balanced profile, 15 days between deck reviews, 10 cards a
        // session and the multiple-choice method.
        val expected = StudySettings(ReviewProfile.BALANCED_15, 15, 10, DefaultEvaluationMethod.MULTIPLE_CHOICE)
        assertEquals(expected, runBlocking { preferences.observe().first() })
        vm.back()
        until { vm.state.value.settings == expected }
        begin(vm, ReviewMode.SCHEDULED, english)
        val session = vm.state.value.snapshot!!.session
        // The next session carries the saved profile, method and card limit of 10.
        assertEquals(listOf(ReviewProfile.BALANCED_15, EvaluationMethod.MULTIPLE_CHOICE, 10), listOf(session.profile, session.evaluationMethod, session.cardLimit))
    }

    @Test
    fun refusalsShowTheRepositoryMessageAndKeepTheScreen() {
        val vm = show()
        // Opened through the repository, outside the view model, so another session is already
        // open.
        val open = runBlocking { repository.start(ReviewMode.FREE, setOf(french), context = StudyContext.FREE) }
        vm.setup(ReviewMode.FREE, listOf(english))
        click("Iniciar sesión")
        waitFor("Termina o abandona la sesión abierta antes de empezar otra.")
        // The refusal keeps the setup screen on show.
        assertEquals(StudyRoute.SETUP, vm.state.value.route)
        // A rating for an attempt that is not on screen is refused at once.
        assertFalse(vm.rate(AttemptToken(open, cards.getValue("chien"), 1), ReviewResult.CORRECT))
    }

    @Test
    fun theSessionOnScreenOutlivesTheProcessButTheSetupDoesNot() {
        val saved = SavedStateHandle()
        val vm = show(saved = saved)
        begin(vm, ReviewMode.SCHEDULED, french)
        // A second view model on the same saved state stands for the one rebuilt after the process
        // dies.
        val restored = StudyViewModel(repository, saved, preferences)
        assertEquals(StudyRoute.SESSION, restored.state.value.route)
        // The restored view model reloads the session and its card, chien.
        until { restored.state.value.snapshot?.card?.front == "chien" }
        vm.setup(ReviewMode.FREE, listOf(english))
        // After the first view model returns to setup, a view model rebuilt from the same state
        // starts in the library.
        assertEquals(StudyRoute.LIBRARY, StudyViewModel(repository, saved, preferences).state.value.route)
    }
}
