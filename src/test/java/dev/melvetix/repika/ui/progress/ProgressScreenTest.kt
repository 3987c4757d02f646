/*
 * Exercises the Progress screen through Compose UI tests under Robolectric, backed by an in-memory
 * Room database and a preferences file in a temporary folder. Each test seeds decks and cards with
 * deck(), runs whole study sessions through the repository with studied(), then hosts
 * ProgressScreen with show() and checks the summary rows, the activity calendar, history paging,
 * the session carousel, the reinforcement list and retries after failed reads. The decks set and
 * the cards map are shared by the helpers and tests: they hold every created deck id and each card
 * front's id, from which the tests build test tags. Every wait goes through until(), which lets
 * Compose go idle before each check and gives up after 15 seconds.
 */
package dev.melvetix.repika.ui.progress

import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.RoomStudyRepository
import dev.melvetix.repika.data.StudyProgressRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.progress.ActivityMonth
import dev.melvetix.repika.domain.progress.ProgressSummary
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewMode.FREE
import dev.melvetix.repika.domain.review.ReviewMode.SCHEDULED
import dev.melvetix.repika.domain.review.ReviewResult.CORRECT
import dev.melvetix.repika.domain.review.ReviewResult.INCORRECT
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.ui.home.DailyStudyScreen
import dev.melvetix.repika.ui.study.StudyRoute
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.ui.theme.RepikaTheme
import java.io.File
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 360 by 1600 dp screen; lists are still reached through
 * performScrollToNode.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ProgressScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Holds the DataStore file; the rule creates the folder before each test and deletes it
     * afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * JUnit builds a new instance for each test, so every test starts from an empty in-memory
     * database, closed again in close().
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), RepikaDatabase::class.java).build()
    private val repository = RoomStudyRepository(db)
    /**
     * Scope for the DataStore only; the SupervisorJob keeps one failing child from cancelling the
     * others, and close() cancels the whole scope.
     */
    private val storeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy because folder.root throws until the TemporaryFolder rule has created the folder, and
     * the rule runs after field initialisers.
     */
    private val study by lazy {
        StudyViewModel(repository, SavedStateHandle(), DataStoreStudyPreferences(PreferenceDataStoreFactory.create(scope = storeScope) { File(folder.root, "study.preferences_pb") }))
    }
    /**
     * Passed to ProgressScreen and compared with the decks a reinforcement practice selects.
     */
    private val decks = mutableSetOf<UUID>()
    /**
     * A repeated front overwrites the earlier id, so tests use distinct fronts.
     */
    private val cards = mutableMapOf<String, UUID>()
    /**
     * Read once at construction; every tag built from today uses this same date.
     */
    private val today = LocalDate.now()

    @After
    fun close() {
        storeScope.cancel()
        db.close()
    }

    /**
     * The clock goes to both repositories, so a test can date a deck and its cards a day earlier;
     * each card's back is "significado de" plus its front.
     */
    private fun deck(name: String, vararg fronts: String, clock: Clock = Clock.systemUTC()): UUID = runBlocking {
        RoomDeckRepository(db, clock).save(null, DeckInput(name)).also { id ->
            decks += id
            fronts.forEach { cards[it] = RoomFlashcardRepository(db, clock).save(null, CardInput(id, it, "significado de $it"), true) }
        }
    }

    /** Studies every card of [deck] to the end: a front in [failed] fails its first attempt and passes the retry. */
    private fun studied(deck: UUID, mode: ReviewMode = SCHEDULED, failed: Set<String> = emptySet(), repo: RoomStudyRepository = repository): UUID = runBlocking {
        // Free mode pairs with the FREE context, any other mode with DECK; the limit of 30 covers
        // the 21-card decks built below.
        val id = repo.start(mode, setOf(deck), limit = 30, context = if (mode == FREE) StudyContext.FREE else StudyContext.DECK)
        while (true) {
            // first() takes the session's current state; a null card means nothing is left to
            // answer, which ends the loop.
            val card = repo.observeSession(id).first().card ?: break
            // With failed = {"gato"}: perro is answered CORRECT, gato's attempt 1 INCORRECT, then
            // gato comes back as attempt 2 and is answered CORRECT.
            repo.answer(card.token, if (card.token.number == 1 && card.front in failed) INCORRECT else CORRECT)
        }
        id
    }

    /** Hosts the screen as RepikaNavigation does for the Progress tab. */
    private fun show(progress: ProgressViewModel = ProgressViewModel(repository, SavedStateHandle())) = progress.also {
        compose.setContent {
            RepikaTheme(darkTheme = false) {
                // The study state is collected here so the screen's practice actions act on the
                // shared study view model.
                val state by study.state.collectAsStateWithLifecycle()
                // decks is copied when the content composes, so decks must be created before
                // show().
                ProgressScreen(state, study, decks.toSet(), 0.dp, it)
            }
        }
    }

    /**
     * waitForIdle before each check lets pending recomposition and database emissions settle
     * before the condition is read.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); condition() }

    private fun waitFor(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Used to see a load-more button vanish once the last page has loaded.
     */
    private fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * performScrollToNode throws when no node in the list has the tag, and runCatching turns that
     * into false.
     */
    private fun shown(tag: String, list: String = "progress_list") = runCatching { compose.onNodeWithTag(list).performScrollToNode(hasTestTag(tag)) }.isSuccess

    private fun click(text: String, list: String = "progress_list") {
        // Scrolling first composes the lazily built item, so the text click that follows can find
        // it.
        compose.onNodeWithTag(list).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Works as the assertion: the scroll throws unless a single node carries both the label and
     * the value.
     */
    private fun row(label: String, value: String) {
        compose.onNodeWithTag("progress_list").performScrollToNode(hasText(label) and hasText(value))
    }

    /** The real repository, whose summary and activity reads fail while [failing] is set. */
    private inner class Failing : StudyProgressRepository by repository {
        var failing = true

        /**
         * failing is checked when the method is called, not when the flow is collected, so a retry
         * only succeeds if it calls the method again after failing is cleared.
         */
        override fun observeProgressSummary(): Flow<ProgressSummary> = if (failing) flow { throw IOException() } else repository.observeProgressSummary()

        override fun observeActivity(month: YearMonth): Flow<ActivityMonth> = if (failing) flow { throw IOException() } else repository.observeActivity(month)
    }

    @Test
    fun summaryShowsTheCounts() {
        // perro passes; gato fails once and passes its retry, giving one session, two cards, one
        // needing reinforcement and first attempts of 1 / 1.
        studied(deck("Animales", "perro", "gato"), failed = setOf("gato"))
        show()
        waitFor(hasTestTag("summary_totals"))
        row("Sesiones completadas", "1")
        row("Tarjetas únicas estudiadas", "2")
        row("Necesitan refuerzo", "1")
        row("Aciertos / fallos iniciales", "1 / 1")
        // One correct first attempt out of two is 50.0; formatting with the default locale gives
        // the decimal separator the JVM locale uses.
        row("Aciertos de primer intento", String.format(Locale.getDefault(), "%.1f %%", 50.0))
        // Free practice has no first attempts yet.
        row("Aciertos de primer intento", "Sin evaluaciones")
    }

    @Test
    fun calendarMovesMonthByMonthAndADayOpensItsHistory() {
        // A clock one day behind, so the deck, its cards and the free session made with it fall on
        // yesterday.
        val earlier = Clock.offset(Clock.systemUTC(), Duration.ofDays(-1))
        val animals = deck("Animales", "perro", "gato", clock = earlier)
        val yesterday = studied(animals, FREE, repo = RoomStudyRepository(db, earlier))
        // The scheduled session falls on today, with two correct attempts.
        val session = studied(animals)
        show()
        compose.onNodeWithTag("progress_activity").performClick()
        // Month titles are expected as the full Spanish month name and the year.
        val spanish = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.forLanguageTag("es"))
        val month = YearMonth.now()
        compose.onNodeWithContentDescription("Mes anterior").performClick()
        compose.onNodeWithTag("activity_month").assertTextEquals(month.minusMonths(1).format(spanish))
        // The first day's tag of the earlier month appears only once that month's grid has loaded.
        waitFor(hasTestTag("activity_day_${month.minusMonths(1).atDay(1)}"))
        compose.onNodeWithContentDescription("Mes siguiente").performClick()
        compose.onNodeWithTag("activity_month").assertTextEquals(month.format(spanish))
        waitFor(hasTestTag("activity_day_$today"))
        // Tapping the first day shows that day's activity heading; the same steps hold when today
        // is the first.
        compose.onNodeWithTag("activity_day_${month.atDay(1)}").performClick()
        waitFor(hasText("Actividad del ${month.atDay(1)}"))
        // One completed session is singular.
        compose.onNodeWithTag("activity_day_$today")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "1 sesión completada, 2 intentos registrados"))
            .performClick()
        click("Ver historial con detalle por tarjeta")
        waitFor(hasTestTag("history_session_$session"))
        compose.onNodeWithText("Actividad del $today").assertExists()
        // Filtered to today, yesterday's session is not in the list.
        assertEquals(false, shown("history_session_$yesterday"))
        click("Quitar filtro de día")
        waitFor(hasTestTag("history_session_$session"))
        assertEquals(true, shown("history_session_$yesterday"))
    }

    @Test
    fun historyListsSessionsAndLoadsMore() {
        val dogs = deck("Animales", "perro")
        // 21 free sessions, one more than the first page holds.
        val sessions = List(21) { studied(dogs, FREE) }
        show()
        compose.onNodeWithTag("progress_history").performClick()
        waitFor(hasText("Ver detalle →"))
        // The first page shows 20 of the 21 sessions; loading more shows all 21 and removes the
        // button.
        assertEquals(20, sessions.count { shown("history_session_$it") })
        click("Cargar más sesiones")
        gone("Cargar más sesiones")
        assertEquals(21, sessions.count { shown("history_session_$it") })
    }

    @Test
    fun sessionDetailShowsItsCardsInTheCarousel() {
        // Three attempts over two cards; the carousel counts cards, so it reads "Tarjeta 1 de 2".
        val session = studied(deck("Animales", "perro", "gato"), failed = setOf("gato"))
        show()
        compose.onNodeWithTag("progress_history").performClick()
        waitFor(hasTestTag("history_session_$session"))
        compose.onNodeWithTag("history_session_$session").performClick()
        waitFor(hasTestTag("history_carousel"))
        compose.onNodeWithTag("history_position").assertTextEquals("Tarjeta 1 de 2")
        compose.onNodeWithTag("history_next").performClick()
        compose.onNodeWithTag("history_position").assertTextEquals("Tarjeta 2 de 2")
        compose.onNodeWithText("Volver").performClick()
        waitFor(hasTestTag("history_session_$session"))
    }

    @Test
    fun reinforcementSearchesAndOrders() {
        // Three of the four cards fail their first attempt, so three need reinforcement.
        studied(deck("Animales", "perro", "gato", "abeja", "oso"), failed = setOf("perro", "gato", "abeja"))
        show()
        compose.onNodeWithTag("progress_reinforcement").performClick()
        waitFor(hasText("3 tarjetas"))
        compose.onNodeWithTag("reinforcement_order").performClick()
        compose.onNodeWithTag("order_alphabetical").performClick()
        // fetchSemanticsNode fails if a card is not composed, so all three cards must be on screen
        // at once for their tops to be compared.
        fun top(front: String) = compose.onNodeWithTag("reinforcement_card_${cards[front]}").fetchSemanticsNode().boundsInRoot.top
        assertEquals(listOf("abeja", "gato", "perro"), listOf("perro", "gato", "abeja").sortedBy(::top))
        // "ga" matches only gato.
        compose.onNodeWithTag("reinforcement_search").performTextInput("ga")
        waitFor(hasText("1 tarjeta"))
        assertEquals(listOf(true, false), listOf("gato", "perro").map { shown("reinforcement_card_${cards[it]}") })
        compose.onNodeWithTag("reinforcement_search").performTextReplacement("zz")
        waitFor(hasText("No hay tarjetas difíciles con esa palabra."))
    }

    @Test
    fun reinforcementCountsSearchesAndPagesEveryCard() {
        // Two-digit numbers such as verbo07 keep the fronts distinct and in numeric order.
        val verbs = List(21) { "verbo%02d".format(it) }
        studied(deck("Verbos", *verbs.toTypedArray()), failed = verbs.toSet())
        show()
        compose.onNodeWithTag("progress_reinforcement").performClick()
        waitFor(hasText("21 tarjetas"))
        // The card past the first page is found by search.
        val hidden = verbs.single { !shown("reinforcement_card_${cards[it]}") }
        assertEquals(true, shown("reinforcement_search"))
        // Finding the off-page card shows that search covers every card, not just the loaded page.
        compose.onNodeWithTag("reinforcement_search").performTextInput(hidden)
        waitFor(hasText("1 tarjeta"))
        compose.onNodeWithTag("reinforcement_search").performTextReplacement("")
        click("Cargar más tarjetas")
        gone("Cargar más tarjetas")
        assertEquals(21, verbs.count { shown("reinforcement_card_${cards[it]}") })
    }

    @Test
    fun reinforcementOpensACardAndStartsPracticeWithTheDifficultCards() {
        studied(deck("Animales", "perro", "gato"), failed = setOf("gato"))
        show()
        compose.onNodeWithTag("progress_reinforcement").performClick()
        waitFor(hasTestTag("reinforcement_card_${cards["gato"]}"))
        compose.onNodeWithTag("reinforcement_card_${cards["gato"]}").performClick()
        compose.onNodeWithTag("reinforcement_deck_label").assertTextEquals("Animales")
        compose.onNodeWithText("Volver").performClick()
        // The practice button is waited for until it is enabled, as the list loads after going
        // back.
        waitFor(hasText("Practicar refuerzo") and isEnabled())
        compose.onNodeWithText("Practicar refuerzo").performClick()
        // Practice lands on setup in free mode, difficult cards only, with every deck this test
        // created selected.
        study.state.value.run { assertEquals(listOf(StudyRoute.SETUP, FREE, true, decks), listOf(route, mode, difficultOnly, selectedDecks)) }
        // runOnIdle runs start on the UI thread once Compose is idle.
        compose.runOnIdle { study.start() }
        until { study.state.value.snapshot?.card != null }
        // Only gato needs reinforcement, so the session holds one card and it is gato.
        study.state.value.snapshot!!.run { assertEquals(1 to "gato", total to card!!.front) }
    }

    @Test
    fun homeStripShowsTheWeekAndRetries() {
        studied(deck("Animales", "perro"), FREE)
        val failing = Failing()
        // The home strip reads homeActivity from the failing repository, so its first read fails.
        val progress = ProgressViewModel(failing, SavedStateHandle())
        compose.setContent {
            RepikaTheme(darkTheme = false) {
                val state by study.state.collectAsStateWithLifecycle()
                val activity by progress.homeActivity.collectAsStateWithLifecycle()
                DailyStudyScreen("Ana", emptyList(), state, study, {}, {}, 0.dp, activity, study::startDailyReview, null, progress::retryHomeActivity)
            }
        }
        compose.onNodeWithTag("home").performScrollToNode(hasTestTag("home_activity"))
        // The failed read shows the retry button; clearing failing first lets the retry's new call
        // reach the real repository.
        waitFor(hasText("Reintentar"))
        failing.failing = false
        compose.onNodeWithText("Reintentar").performClick()
        waitFor(hasTestTag("home_activity_$today"))
        compose.onNodeWithTag("home_activity_$today").assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Actividad registrada"))
        // The strip shows seven days: today and the six before it.
        compose.onNodeWithTag("home_activity_${today.minusDays(6)}").assertExists()
    }

    @Test
    fun aFailedReadShowsTheErrorAndRetryReadsAgain() {
        val failing = Failing()
        // With both reads failing, the screen shows its error and retry button instead of the
        // summary.
        show(ProgressViewModel(failing, SavedStateHandle()))
        waitFor(hasText("Reintentar progreso"))
        failing.failing = false
        compose.onNodeWithText("Reintentar progreso").performClick()
        waitFor(hasTestTag("summary_totals"))
        // Once the summary loads, the error and its button are gone.
        compose.onNodeWithText("Reintentar progreso").assertDoesNotExist()
    }

    @Test
    fun carouselLoadsMoreParticipants() {
        val verbs = List(21) { "verbo$it" }
        // All 21 cards pass, so the session has 21 participants, more than the first page loads.
        val session = studied(deck("Verbos", *verbs.toTypedArray()))
        show().openSession(session)
        waitFor(hasText("Cargar más participantes"))
        // The position counts every participant, not only the loaded ones.
        compose.onNodeWithTag("history_position").assertTextEquals("Tarjeta 1 de 21")
        click("Cargar más participantes", "history_detail")
        gone("Cargar más participantes")
    }

    @Test
    fun sectionDayAndOpenDetailOutliveTheProcess() {
        val saved = SavedStateHandle()
        // A random id: restoring reads only the saved state, so no such session needs to exist.
        val id = UUID.randomUUID()
        ProgressViewModel(repository, saved).run {
            historyForDay(today.minusDays(3))
            openSession(id)
        }
        // A second view model on the same SavedStateHandle stands for the one rebuilt after the
        // process dies.
        ProgressViewModel(repository, saved).state.value.run {
            assertEquals(listOf(ProgressSection.HISTORY, today.minusDays(3), id), listOf(section, historyDay, detailId))
        }
    }
}
