/*
 * Launches MainActivity under Robolectric on a fresh install and checks the app shell: onboarding,
 * the bottom bar and back navigation, a widget tap, the settings tab and the start-up error
 * screen. The compose rule is empty because ActivityScenario owns the activity, and the rule only
 * finds and drives nodes in it. install() runs freshInstall before each test; onboarded() saves a
 * finished profile before start() so the launch skips the name screen. close() closes the scenario
 * that start() kept in screen.
 */
package dev.melvetix.repika.ui.shell

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import dev.melvetix.repika.MainActivity
import dev.melvetix.repika.backup.BackupRepository
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.freshInstall
import dev.melvetix.repika.widget.WidgetDestination
import dev.melvetix.repika.widget.WidgetIntents
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Stays null when a test never launches, so close() then has nothing to close.
     */
    private var screen: ActivityScenario<MainActivity>? = null

    @Before
    fun install() {
        freshInstall(context)
    }

    @After
    fun close() {
        screen?.close()
    }

    @Test
    fun firstStartAsksForANameRefusesAnEmptyOneThenShowsHome() {
        start()
        waitFor(hasText("Nombre o apodo"))
        // Tapping start with an empty name shows the error and stays on the name screen.
        compose.onNodeWithText("Empezar").performClick()
        waitFor(hasText("Escribe un nombre o apodo."))
        compose.onNodeWithText("Nombre o apodo").performTextInput("Ada")
        compose.onNodeWithText("Empezar").performClick()
        waitFor(hasText("Hola, Ada"))
        compose.onNodeWithTag("nav_home").assertIsSelected()
    }

    @Test
    fun aLaterStartGoesStraightToHome() {
        onboarded()
        start()
        waitFor(hasText("Hola, Ada"))
        compose.onNodeWithText("Nombre o apodo").assertDoesNotExist()
    }

    @Test
    fun theBottomBarSwitchesTabsAndBackStepsThroughTheVisitedOnes() {
        onboarded()
        start()
        waitFor(hasTestTag("home"))
        // Pairs each tab's tag with a tag found only in that tab's content.
        val tabs = listOf("nav_decks" to "deck_list", "nav_progress" to "progress_summary", "nav_settings" to "settings_list")
        tabs.forEach { (tab, content) ->
            compose.onNodeWithTag(tab).performClick()
            waitFor(hasTestTag(content))
            compose.onNodeWithTag(tab).assertIsSelected()
        }
        (tabs.dropLast(1).reversed().map { it.second } + "home").forEach { content ->
            screen!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor(hasTestTag(content))
        }
        compose.onNodeWithTag("nav_home").assertIsSelected()
    }

    @Test
    fun aWidgetProgressTapLeavesAnOpenDeck() {
        onboarded()
        // The deck goes straight into the app's database before launch, so the decks tab lists it.
        val deck = runBlocking { RoomDeckRepository(RepikaDatabase.getInstance(context)).save(null, DeckInput("Inglés")) }
        start()
        waitFor(hasTestTag("home"))
        compose.onNodeWithTag("nav_decks").performClick()
        waitFor(hasTestTag("deck_$deck"))
        compose.onNodeWithTag("deck_$deck").performClick()
        waitFor(hasTestTag("deck_detail"))
        val tap = WidgetIntents.open(context, WidgetDestination.PROGRESS, "1")
        screen!!.onActivity {
            val launch = it.intent
            // Delivers the widget intent to the running activity as a new intent, while a deck
            // detail is open.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap)
            // ActivityScenario knows its activity by the launch intent, and close waits for it.
            it.intent = launch
        }
        waitFor(hasTestTag("progress_summary"))
        compose.onNodeWithTag("nav_progress").assertIsSelected()
    }

    @Test
    fun settingsShowItsSectionsAndARowChangesItsSetting() {
        onboarded()
        start()
        waitFor(hasTestTag("home"))
        compose.onNodeWithTag("nav_settings").performClick()
        listOf("Estudio", "Recordatorios", "Apariencia", "Tus datos").forEach { waitFor(hasText(it)) }
        waitFor(hasText("Exportar copia"))
        waitFor(hasTestTag("session_size"))
        // Scrolled into view the row can sit under the bottom bar, so it is tapped through its click action.
        compose.onNodeWithTag("session_size").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Picks the long session size from the choices the row opened.
        compose.onNodeWithText("Larga · 30 tarjetas").performClick()
        waitFor(hasTestTag("session_size") and hasText("Larga · 30 tarjetas", substring = true))
        // Reads the stored settings to confirm the choice was saved, not only shown.
        assertEquals(30, runBlocking { DataStoreStudyPreferences(context.profileDataStore).observe().first().sessionSize })
    }

    @Test
    fun aFailingStartUpCheckShowsTheErrorScreenAndRetryRunsItAgain() {
        // A restore journal naming a rollback archive that is not there cannot be recovered.
        val journal = BackupRepository.journal(context).apply { parentFile!!.mkdirs(); writeText("rollback.zip") }
        start()
        waitFor(hasText("No pudimos abrir o recuperar tus datos", substring = true))
        // With the journal gone, the retry runs the start-up check again and reaches onboarding.
        journal.delete()
        compose.onNodeWithText("Reintentar").performClick()
        waitFor(hasText("Nombre o apodo"))
    }

    /**
     * Saves a finished onboarding named Ada, so the next launch greets her on home.
     */
    private fun onboarded() = runBlocking { DataStoreProfileRepository(context.profileDataStore).completeOnboarding("Ada") }

    private fun start() {
        screen = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits up to 20 seconds for at least one matching node.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
}
