/*
 * Robolectric tests for the home-screen widget: placing one through the shadow AppWidgetManager,
 * the snapshot Glance stores for it, how it follows data and appearance changes, the intents its
 * taps start, its status texts, the payload codec, the size buckets and the midnight refresh.
 * Tests seed data through the Room repositories after a fresh install with onboarding completed.
 * They then place a widget with the update broadcast and poll its Glance state with eventually
 * until the decoded snapshot fits a predicate. Since Glance keeps state for the whole process,
 * each placement takes a new id from a counter in the companion object.
 */
package dev.melvetix.repika.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.datastore.preferences.core.Preferences
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.MainActivity
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.StudySessionEntity
import dev.melvetix.repika.data.preferences.AppTheme
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.ReadingSize
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.freshInstall
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val receiver = ComponentName(context, RepikaWidgetReceiver::class.java)
    /**
     * Set in install, after freshInstall has run.
     */
    private lateinit var db: RepikaDatabase

    @Before
    fun install() {
        freshInstall(context)
        db = RepikaDatabase.getInstance(context)
        // Onboarding is completed so snapshots count as onboarded; textsFollowTheStudyState shows
        // that an unonboarded widget only asks to open the app.
        runBlocking { DataStoreProfileRepository(context.profileDataStore).completeOnboarding("Ada") }
    }

    @Test
    fun aPlacedWidgetShowsTheDueCountPendingDecksAndTheLastSevenDays() {
        // Three cards here and one in the other deck give the 4 cards, 4 due and 2 pending decks
        // asserted below.
        val english = deck("Inglés", "dog", "cat", "bird")
        deck("Francés", "lapin")
        // A session completed two days ago is that day's activity.
        val twoDaysAgo = LocalDate.now().minusDays(2)
        // 10:00 local time two days ago, in epoch milliseconds, used as both the start and the
        // finish of the session.
        val finished = twoDaysAgo.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            db.studyDao().insertSession(
                StudySessionEntity(
                    "${UUID.randomUUID()}", "FREE", "COMPLETED", "FREQUENT_7", ZoneId.systemDefault().id, finished, finished, 0, null,
                    "CLASSIC", "[]", "FREE", "$twoDaysAgo", 20, 7, "$english", null,
                ),
            )
        }
        val id = place()
        // The widget renders asynchronously after the broadcast, so this waits until the stored
        // snapshot counts all four cards.
        val shown = payload(id) { it.cards == 4 }
        assertEquals(listOf(4, 2), listOf(shown.due, shown.pendingDecks))
        // days holds seven dates, oldest first, from six days ago to today.
        assertEquals((6L downTo 0L).map { LocalDate.now().minusDays(it) }, shown.days.map { it.date })
        // Today is index 6, so index 4 is two days ago, the day of the completed session.
        assertEquals(listOf(false, false, false, false, true, false, false), shown.days.map { it.active })
        // The rendered RemoteViews must carry the due count as text as well, not only the stored
        // payload.
        eventually { "4 tarjetas pendientes" in texts(shadowOf(manager()).getViewFor(id)) }
        // Placing it also set the refresh at the next local midnight.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm must match nextWidgetRefresh computed now; both give the next local midnight,
        // so they agree unless the clock passes midnight in between.
        assertEquals(nextWidgetRefresh(Instant.now(), ZoneId.systemDefault()).toEpochMilli(), alarm.triggerAtMs)
    }

    @Test
    fun theWidgetFollowsChangesMadeInTheApp() {
        val english = deck("Inglés", "dog")
        val id = place()
        // The first payload is awaited before observing starts, so the changes below are the ones
        // observe has to pick up.
        payload(id) { it.due == 1 }
        // While the app is open: a new card and an appearance change.
        val observing = CoroutineScope(Dispatchers.IO).launch { WidgetUpdates.observe(context) }
        runBlocking {
            RoomFlashcardRepository(db).save(null, CardInput(english, "cat", "gato"), false)
            AppearancePreferences(context.profileDataStore).save(AppearanceSettings(AppTheme.DARK, readingSize = ReadingSize.VERY_LARGE))
        }
        // The new card (due 2) and the dark theme must both reach the payload; VERY_LARGE shows as
        // fontMultiplier 1.3, and an explicit theme turns followSystem off.
        val open = payload(id) { it.due == 2 && it.dark }
        assertEquals(listOf(false, 1.3f), listOf(open.followSystem, open.fontMultiplier))
        // Observation is cancelled first, so the next refresh can only come from request.
        runBlocking { observing.cancelAndJoin() }
        // Leaving the app (onStop) asks for one more refresh.
        runBlocking { RoomFlashcardRepository(db).save(null, CardInput(english, "bird", "pájaro"), false) }
        WidgetUpdates.request(context)
        payload(id) { it.due == 3 }
    }

    @Test
    fun eachTapOpensTheAppAtItsDestination() {
        deck("Inglés", "dog")
        val id = place()
        // Waits for the render so that the shadow holds RemoteViews for this id.
        eventually { "1 tarjeta pendiente" in texts(shadowOf(manager()).getViewFor(id)) }
        // The large layout holds all three taps.
        val views = ReflectionHelpers.getField<RemoteViews>(ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager()), "widgetInfos")[id], "lastRemoteViews")
        // Applying the RemoteViews at 280×330 picks the variant for that size, which widgetSize
        // maps to LARGE.
        val large = views.getRemoteViewsToApply(context, SizeF(280f, 330f)).apply(context, FrameLayout(context))
        mapOf("Repasar" to WidgetDestination.REVIEW, "Agregar" to WidgetDestination.ADD, "Progreso" to WidgetDestination.PROGRESS).forEach { (label, destination) ->
            find(large, label)!!.performClick()
            // nextStartedActivity takes the intent off the shadow's queue, so each loop step sees
            // only its own tap.
            val opened = shadowOf(context).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            // The destination travels in the intent action, and WidgetIntents.destination turns it
            // back into the enum.
            assertEquals(destination, WidgetIntents.destination(opened.action))
        }
    }

    @Test
    fun textsFollowTheStudyState() {
        // prepared = 2 adds the "hoy" part to the status; setting it to null drops it, as the next
        // lines show.
        val day = WidgetSnapshot(due = 3, cards = 5, prepared = 2, onboarded = true)
        assertEquals(listOf("3 tarjetas pendientes · hoy: 2 tarjetas", "Repasar", "true"), listOf(day.status, day.reviewLabel, "${day.canReview}"))
        assertEquals("1 tarjeta pendiente", day.copy(due = 1, prepared = null).status)
        assertEquals("No hay repasos pendientes hoy.", day.copy(due = 0, prepared = null).status)
        // With nothing due and no paused session, review is disabled.
        assertFalse(day.copy(due = 0).canReview)
        assertEquals("Agrega tarjetas para empezar.", day.copy(cards = 0).status)
        // A session id with paused set switches the status to the eligible count left and the
        // button to Reanudar.
        val paused = day.copy(due = 0, sessionId = "s", paused = true, eligible = 4)
        assertEquals(listOf("Sesión en pausa · quedan 4", "Reanudar", "true"), listOf(paused.status, paused.reviewLabel, "${paused.canReview}"))
        assertEquals("Continuar", paused.copy(paused = false).reviewLabel)
        assertEquals("Abre Repika para empezar.", day.copy(onboarded = false).status)
        // error wins over the other fields and gives a fixed message.
        assertEquals("No pudimos leer tu estudio.", WidgetSnapshot(error = true).status)
    }

    @Test
    fun thePayloadRoundTripsAndABrokenOneIsAnError() {
        val snapshot = WidgetSnapshot(2, 3, null, 1, 4, "s", true, listOf(WidgetActivityDay(LocalDate.of(2024, 3, 10), true)), true, false, true, 1.15f, false, true)
        // Encoding then decoding must give an equal snapshot, the date list and the float
        // multiplier included.
        assertEquals(snapshot, WidgetCodec.decode(WidgetCodec.encode(snapshot)))
        assertTrue(WidgetCodec.decode(null).error)
        // A JSON object holding only some of the fields decodes to an error snapshot, not to
        // defaults.
        assertTrue(WidgetCodec.decode("{\"due\":1}").error)
    }

    @Test
    fun sizesAndTheMidnightRefresh() {
        // 300×300 gives MEDIUM: being wider than the LARGE case is not enough to reach LARGE.
        assertEquals(
            listOf(WidgetSize.SMALL, WidgetSize.MEDIUM, WidgetSize.LARGE, WidgetSize.MEDIUM),
            listOf(widgetSize(160f, 160f), widgetSize(280f, 210f), widgetSize(280f, 330f), widgetSize(300f, 300f)),
        )
        // At 23:30 UTC the next refresh is 00:00 of the following day in the zone given.
        assertEquals(Instant.parse("2024-03-11T00:00:00Z"), nextWidgetRefresh(Instant.parse("2024-03-10T23:30:00Z"), ZoneOffset.UTC))
    }

    /**
     * Creates a deck with one card per front, each back being the front plus "?", and returns the
     * deck's id; both saves pass null as the id.
     */
    private fun deck(name: String, vararg fronts: String): UUID = runBlocking {
        RoomDeckRepository(db).save(null, DeckInput(name)).also { deck ->
            fronts.forEach { RoomFlashcardRepository(db).save(null, CardInput(deck, it, "$it?"), false) }
        }
    }

    private fun manager() = AppWidgetManager.getInstance(context)

    /**
     * Places a widget as a launcher does: bound, then the update broadcast. Each test takes a new id:
     * Glance keeps its widget states and sessions for the whole process.
     */
    private fun place(): Int {
        // Pre-increment, so the first id is 1; placed lives in the companion object and keeps
        // counting across tests.
        val id = ++placed
        // Binding comes first so the manager knows the id before the receiver handles the update.
        shadowOf(manager()).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = receiver })
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        return id
    }

    /** The snapshot stored in the widget's Glance state, once it fits. */
    private fun payload(id: Int, fits: (WidgetSnapshot) -> Boolean): WidgetSnapshot {
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(id)
        var snapshot = WidgetSnapshot()
        eventually {
            // getAppWidgetState suspends, hence runBlocking; each poll re-reads the preferences
            // Glance stored.
            val state = runBlocking { RepikaWidget().getAppWidgetState<Preferences>(context, glanceId) }
            // A missing payload decodes to an error snapshot, which fails the predicates used
            // here, so polling goes on.
            snapshot = WidgetCodec.decode(state[widgetPayload])
            fits(snapshot)
        }
        return snapshot
    }

    private fun eventually(done: () -> Boolean) {
        // Polls for up to 20 s of wall-clock time.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs main-looper tasks for 100 ms of simulated time so broadcasts, Glance work and
            // posted tasks can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // An exception thrown by done counts as not done yet.
            if (runCatching(done).getOrDefault(false)) return
            // check throws IllegalStateException once the deadline has passed.
            check(System.currentTimeMillis() < end) { "Not reached in 20 s" }
            Thread.sleep(100)
        }
    }

    /**
     * Collects the texts depth first, in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view that takes the tap on the text label. */
    private fun find(view: View, label: String): View? = when {
        // Walks from the label up through its parents to the first view with a click listener;
        // first throws if none has one.
        view is TextView && view.text.toString() == label -> generateSequence(view as View) { it.parent as? View }.first { it.hasOnClickListeners() }
        // Searches children in order, and the first match wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), label) }
        else -> null
    }

    private companion object {
        var placed = 0
    }
}
