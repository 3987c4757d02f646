/*
 * Robolectric tests for study reminders that drive the settings section in Compose, the stored
 * ReminderPreferences, WorkManager and the shadowed NotificationManager together. Each test starts
 * from freshInstall. It then either clicks the section and waits for the enqueued work to match
 * ReminderPlan, or saves settings and calls ReminderService directly to reconcile or evaluate a
 * slot, then reads back the posted notifications. SoundViewModel is tested on its own against
 * shadowed media files. Every wait polls while idling the main looper, where the view models
 * resume.
 */
package dev.melvetix.repika.reminders

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.media.MediaFormat
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import dev.melvetix.repika.MainActivity
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.RoomStudyRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.freshInstall
import dev.melvetix.repika.reminders.ReminderMode.AUTO
import dev.melvetix.repika.reminders.ReminderMode.CUSTOM
import dev.melvetix.repika.reminders.ReminderWindow.AFTERNOON
import dev.melvetix.repika.reminders.ReminderWindow.EVENING
import dev.melvetix.repika.reminders.ReminderWindow.MORNING
import dev.melvetix.repika.reminders.sound.ReminderSound
import dev.melvetix.repika.reminders.sound.SoundChannels
import dev.melvetix.repika.reminders.sound.SoundViewModel
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class ReminderTest {
    @get:Rule val compose = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * This and notifications are getters, so each is looked up on every use, after install has
     * run, rather than once when the test object is built.
     */
    private val work get() = WorkManager.getInstance(context)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * The test reads this back to check what the section stored, so it must wrap the same
     * profileDataStore the app writes to.
     */
    private val preferences = ReminderPreferences(context.profileDataStore)
    /**
     * Assigned in install, after freshInstall, rather than at construction.
     */
    private lateinit var db: RepikaDatabase

    @Before
    fun install() {
        freshInstall(context)
        // Without POST_NOTIFICATIONS granted, the notification tests would have nothing posted to
        // count.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        db = RepikaDatabase.getInstance(context)
    }

    @Test
    fun turningRemindersOnSavesThemAndPlansEachSlot() {
        show()
        // Automático alone plans only the afternoon slot; choosing 2 and then 3 spreads the plan
        // to morning and evening, then to all three windows.
        compose.onNodeWithText("Automático").performClick()
        awaitPlanned(AFTERNOON)
        compose.onNodeWithText("2").performClick()
        awaitPlanned(MORNING, EVENING)
        compose.onNodeWithText("3").performClick()
        awaitPlanned(MORNING, AFTERNOON, EVENING)
        // Switching to Personalizado starts from the afternoon window, and tapping the morning
        // label adds that window rather than replacing it.
        compose.onNodeWithText("Personalizado").performClick()
        awaitPlanned(AFTERNOON)
        compose.onNodeWithText(MORNING.label).performClick()
        awaitPlanned(MORNING, AFTERNOON)
        // Checked last, after every plan has settled, so it reads the section's final save.
        assertEquals(ReminderSettings(CUSTOM, setOf(MORNING, AFTERNOON), 3, 5), runBlocking { preferences.read() })
    }

    @Test
    fun turningRemindersOffCancelsTheirWork() {
        // Saving and reconciling enqueues work right away, which the next assertion confirms
        // before the section is even shown.
        save(ReminderSettings(AUTO, emptySet(), 2, 0))
        assertTrue(planned().isNotEmpty())
        show()
        compose.onNodeWithText("Desactivados").performClick()
        // Desactivados must cancel every enqueued reminder, not only stop planning new ones.
        await { planned().isEmpty() }
    }

    @Test
    fun theWorkerAtASlotWithDueCardsPostsOnTheActiveSoundsChannel() {
        // One due card gives the worker something to remind about; the notification text below
        // counts it.
        dueCard()
        save(ReminderSettings(AUTO, emptySet(), 3, 0))
        // Any enqueued reminder will do; the test driver then marks its initial delay as met, so
        // WorkManager runs it now instead of at the slot's time.
        val slot = work.getWorkInfosByTag("study_reminder").get().first { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(slot.id)
        await { work.getWorkInfoById(slot.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // single() fails unless exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        // The notification must be posted on the channel that SoundChannels reports as active.
        assertEquals(runBlocking { SoundChannels(context).active().id }, posted.channelId)
        assertEquals("Tienes 1 tarjeta lista para repasar", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun tappingTheNotificationOpensTheReminderInMainActivity() {
        dueCard()
        save(ReminderSettings(AUTO, emptySet(), 1, 0))
        // Evaluating the slot directly posts without going through WorkManager.
        evaluate(AFTERNOON, revision = 1)
        // The PendingIntent is read through its shadow, which keeps the Intent it was built from,
        // so that Intent's action and target component can be compared.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("dev.melvetix.repika.OPEN_REMINDER", open.action)
        assertEquals(ComponentName(context, MainActivity::class.java), open.component)
    }

    @Test
    fun nothingIsPostedPastTheDailyMaxOnceStudyIsDoneOrForAnOlderRevision() {
        dueCard()
        save(ReminderSettings(AUTO, emptySet(), 1, 0))
        // Revision 0 is older than what the save left, so this evaluation posts nothing.
        evaluate(AFTERNOON, revision = 0)
        assertTrue(notifications.allNotifications.isEmpty())
        // The first evaluation at revision 1 posts. The repeat for the same slot and the evening
        // slot are held back, so one notification exists and today's stored count is 1.
        evaluate(AFTERNOON, revision = 1)
        evaluate(AFTERNOON, revision = 1)
        evaluate(EVENING, revision = 1)
        assertEquals(1, notifications.allNotifications.size)
        // The count is keyed by LocalDate.toString, the ISO date of today.
        assertEquals(1, runBlocking { preferences.count("${LocalDate.now()}") })

        // New settings are saved before studying, and the later evening evaluation uses revision
        // 2, so only the finished study can keep it silent.
        save(ReminderSettings(AUTO, emptySet(), 3, 1))
        runBlocking {
            val study = RoomStudyRepository(db)
            // One free session with the card revealed and answered correctly makes facts() report
            // today's study as completed while still actionable.
            val session = study.start(ReviewMode.FREE, context = StudyContext.FREE)
            val card = study.observeSession(session).first().card!!
            study.reveal(card.token)
            study.answer(card.token, ReviewResult.CORRECT)
            assertTrue(ReminderService(context).facts().run { completedToday && actionable })
        }
        evaluate(EVENING, revision = 2)
        // Still one: study being done stops the evening reminder.
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun choosingASoundAndImportingAShortFileWorksWhileLongOrLargeOnesAreRefused() {
        val sounds = SoundViewModel(context)
        // The view model loads its selection asynchronously; there is nothing to compare until it
        // arrives.
        await { sounds.state.value.selection != null }
        assertEquals(ReminderPublisher.CHANNEL, sounds.state.value.channel)

        // 2 s and 32,000 bytes are within both limits checked below, 10 seconds and 2 MiB.
        sounds.import(audio(durationUs = 2_000_000, bytes = 32_000))
        // Waits for the import to end either way, so a failure appears as a non-null error in the
        // next assertion rather than as a timeout.
        await { !sounds.state.value.busy && (sounds.state.value.notice != null || sounds.state.value.error != null) }
        assertEquals(null, sounds.state.value.error)
        val custom = sounds.state.value.selection!!
        assertEquals(ReminderSound.CUSTOM, custom.kind)
        // A custom sound gets its own channel, and SoundChannels must then report an active
        // channel with a sound set.
        assertEquals(custom.customChannel, sounds.state.value.channel)
        assertNotNull(runBlocking { SoundChannels(context).active() }.sound)

        // Choosing the system sound switches back to the default channel.
        sounds.select(ReminderSound.SYSTEM)
        await { sounds.state.value.channel == ReminderPublisher.CHANNEL }

        // 12,000,000 µs is 12 s, over the 10-second limit.
        sounds.import(audio(durationUs = 12_000_000, bytes = 32_000))
        await { sounds.state.value.error == "El sonido supera 10 segundos." }
        // 2,097,153 bytes is one more than 2 MiB (2 × 1024 × 1024 = 2,097,152), while 2 s is
        // allowed, so only the size fails.
        sounds.import(audio(durationUs = 2_000_000, bytes = 2_097_153))
        await { sounds.state.value.error == "El audio debe ocupar como máximo 2 MiB." }
        // Neither refused import changes the channel.
        assertEquals(ReminderPublisher.CHANNEL, sounds.state.value.channel)
    }

    /** Runs the main looper, where the view models work, until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // At most 2,000 rounds of about 10 ms each, so a condition gets roughly 20 seconds. The
        // condition is checked before each idle, so one that already holds returns at once.
        repeat(2_000) {
            if (condition()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // Fails the test if the condition still does not hold, instead of returning silently.
        assertTrue(condition())
    }

    /**
     * The save and the reconcile run in one blocking call, so the test continues only after work
     * is planned from the new settings.
     */
    private fun save(settings: ReminderSettings) = runBlocking {
        preferences.save(settings)
        ReminderService(context).reconcile()
    }

    private fun evaluate(window: ReminderWindow, revision: Long) = runBlocking {
        // Builds today's slot for the given window in the system zone at the current instant; the
        // revision is passed through unchanged.
        ReminderService(context).evaluate(ReminderSlot(LocalDate.now(), window, ZoneId.systemDefault(), Instant.now()), revision)
    }

    /** An onboarded user with one card due today. */
    private fun dueCard() = runBlocking {
        // Onboarding is completed first; the card is then saved into a new deck, and the reminder
        // text counts it.
        DataStoreProfileRepository(context.profileDataStore).completeOnboarding("Ada")
        val deck = RoomDeckRepository(db).save(null, DeckInput("Inglés"))
        RoomFlashcardRepository(db).save(null, CardInput(deck, "dog", "perro"), false)
    }

    /** The waiting reminders as date:window, named as ReminderService names their work. */
    private fun planned() = work.getWorkInfosByTag("study_reminder").get().filter { it.state == WorkInfo.State.ENQUEUED }
        .flatMap { it.tags }.filter { it.count { c -> c == ':' } == 4 }.map { it.split(':').let { part -> "${part[1]}:${part[2]}" } }.toSet()

    /** The section once it has read its settings and takes touches. */
    private fun ready() = compose.onAllNodes(hasText("Desactivados") and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    private fun show() {
        // Hosts only the reminder settings section, then waits until it has loaded and enabled its
        // controls so the first click is not lost.
        compose.setContent { ReminderSettingsSection() }
        await(::ready)
    }

    /** Also waits for the section to take touches again: it plans the work before it reloads its settings. */
    private fun awaitPlanned(vararg windows: ReminderWindow) = await {
        // The expected set comes from ReminderPlan for custom settings with exactly these windows.
        // After Automático or a count is chosen, the check compares against the windows the test
        // names.
        val settings = ReminderSettings(CUSTOM, windows.toSet(), 3, 0)
        // planned() keeps only tags with exactly four colons, splits each into five parts and
        // keeps the second and third as date:window, the same shape built here from each upcoming
        // slot.
        planned() == ReminderPlan.upcoming(settings, Instant.now(), ZoneId.systemDefault()).map { "${it.date}:${it.window.name}" }.toSet() && ready()
    }

    /** A picked file whose single audio track the media shadows decode; the import validates its staged copy. */
    private fun audio(durationUs: Long, bytes: Int): Uri {
        // Clears tracks from earlier calls, so each import sees only this one.
        ShadowMediaExtractor.reset()
        // Only the duration varies between calls; the sample rate and channel count just make a
        // valid raw audio format.
        val format = MediaFormat.createAudioFormat("audio/raw", 8_000, 1).apply { setLong(MediaFormat.KEY_DURATION, durationUs) }
        // The track is registered for the staged copy's path in cacheDir, not for the picked file.
        // It always has 32,000 bytes of data, whatever size the picked file has.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(context.cacheDir, "reminder_sound_import").absolutePath), format, ByteArray(32_000))
        // The picked file holds the given number of zero bytes, so its length is what the size
        // check sees, independent of the duration.
        return Uri.fromFile(File(context.filesDir, "picked").apply { writeBytes(ByteArray(bytes)) })
    }
}
