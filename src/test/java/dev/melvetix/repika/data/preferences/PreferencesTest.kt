/*
 * Tests the DataStore preference classes: each setting written through them must be read back by a
 * new DataStore over the same file, invalid values must throw and leave the stored ones in place,
 * and the profile flow must emit every change. store() cancels the previous DataStore's scope and
 * waits for it before opening the next, because the library refuses two active DataStores on one
 * file in the same process. The last test uses the app's own profile store and clears it first.
 */
package dev.melvetix.repika.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.domain.review.ReviewProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Both of the first two tests write to this same file.
     */
    private val file = File(context.filesDir, "test.preferences_pb")

    // Each call opens its own DataStore on the same file; the previous one is closed first.
    private var scope: CoroutineScope? = null
    private suspend fun store(): DataStore<Preferences> {
        // cancelAndJoin waits until the old scope has finished, so its DataStore has let go of the
        // file before a new one opens it.
        scope?.coroutineContext?.job?.cancelAndJoin()
        // SupervisorJob keeps one failing child from cancelling the whole scope; the scope is kept
        // so the next call or the test can cancel it.
        return PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob()).also { scope = it }) { file }
    }

    @Test
    fun eachSettingIsReadBackByAFreshInstance() = runBlocking<Unit> {
        val deck = UUID.randomUUID()
        val cover = CoverMedia(CoverKind.VIDEO, "cover.mp4", "poster.webp")
        val appearance = AppearanceSettings(AppTheme.DARK, true, ReadingSize.VERY_LARGE, true)
        // All four preference classes share one DataStore, so their keys must not clash.
        store().let {
            DataStoreStudyPreferences(it).run {
                setGlobalProfile(ReviewProfile.BALANCED_15); setDeckReviewDays(15); setSessionSize(30)
                setDefaultMethod(DefaultEvaluationMethod.ASK_EVERY_TIME)
            }
            AppearancePreferences(it).save(appearance)
            DataStoreCollectionPreferences(it).rememberDeck(deck)
            DataStoreProfileRepository(it).run {
                // The name is stored trimmed, as "Ada", as the check below shows.
                completeOnboarding("  Ada ")
                // updateProfile takes a whole profile, so copying the stored one keeps the name
                // and onboarding flag.
                updateProfile(readProfile().copy(description = "Hola", avatar = "avatar.webp", cover = cover))
            }
        }
        // Opening a fresh store closes the one that wrote, so the values below come from the file.
        val fresh = store()
        assertEquals(StudySettings(ReviewProfile.BALANCED_15, 15, 30, DefaultEvaluationMethod.ASK_EVERY_TIME), DataStoreStudyPreferences(fresh).observe().first())
        assertEquals(appearance, AppearancePreferences(fresh).observe().first())
        assertEquals(deck, DataStoreCollectionPreferences(fresh).lastDeckId())
        assertEquals(LocalProfile("Ada", "Hola", "avatar.webp", cover, true), DataStoreProfileRepository(fresh).readProfile())
        // The last scope is cancelled so its DataStore does not outlive the test.
        scope?.cancel()
    }

    @Test
    fun invalidValuesAreRefusedAndTheStoredOnesKept() = runBlocking<Unit> {
        val store = store()
        val study = DataStoreStudyPreferences(store)
        val profiles = DataStoreProfileRepository(store)
        profiles.completeOnboarding("Ada")
        // 25 is not an accepted session size, while 30 was accepted in the other test; likewise 10
        // review days against 15.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { study.setSessionSize(25) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { study.setDeckReviewDays(10) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { profiles.completeOnboarding("   ") } }
        assertThrows(IllegalArgumentException::class.java) {
            // A 161-character description is refused.
            runBlocking { profiles.updateProfile(LocalProfile("Ada", "x".repeat(161))) }
        }
        // The refused writes left the default settings and the stored profile untouched.
        assertEquals(StudySettings(), study.observe().first())
        assertEquals(LocalProfile("Ada", onboardingCompleted = true), profiles.readProfile())
        scope?.cancel()
    }

    @Test
    fun theProfileFlowEmitsEachChange() = runBlocking<Unit> {
        // The app's store is a process singleton: other tests may have written to it.
        context.getProfileDataStore().edit { it.clear() }
        val repository = DataStoreProfileRepository(context.getProfileDataStore())
        // An unlimited channel lets the collector send without waiting, so no emission is lost.
        val seen = Channel<LocalProfile>(Channel.UNLIMITED)
        // The collector runs inside runBlocking, which would never return unless it is cancelled
        // at the end.
        val watcher = launch { repository.observeProfile().collect { seen.send(it) } }
        // A flow that stops after its first value fails here instead of hanging.
        suspend fun next() = withTimeout(5_000) { seen.receive() }
        // The first emission is the current profile, which was just cleared.
        assertFalse(next().onboardingCompleted)
        repository.completeOnboarding("Ada")
        assertEquals(LocalProfile("Ada", onboardingCompleted = true), next())
        repository.updateProfile(repository.readProfile().copy(cover = CoverMedia(CoverKind.GIF, "cover.gif", null)))
        assertEquals(CoverKind.GIF, next().cover?.kind)
        repository.updateProfile(repository.readProfile().copy(cover = null))
        assertEquals(null, next().cover)
        // Cancelling the watcher lets runBlocking finish.
        watcher.cancel()
    }
}
