/*
 * Robolectric Compose tests for the profile screen and its PersonalizationViewModel, with a
 * preferences DataStore file in filesDir and ProfileMediaStore writing real files. A fake
 * ActivityResultRegistry answers image, GIF and video picks with whatever file the test put in
 * picked. Each tap runs the whole import, and the test then reads the stored profile and the media
 * files. Waits idle the main looper, where DataStore and media work resume. The last test hosts
 * RepikaApp inside RepikaAppearance to check that each appearance setting reaches the composition
 * and is read back by a new view model.
 */
package dev.melvetix.repika.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.media.ProfileMediaStore
import dev.melvetix.repika.data.preferences.AppTheme
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.CoverKind
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.ReadingSize
import dev.melvetix.repika.ui.ProfileViewModel
import dev.melvetix.repika.ui.RepikaApp
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import dev.melvetix.repika.ui.theme.RepikaAppearance
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Runs the DataStore; closeStore cancels it after each test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val store = PreferenceDataStoreFactory.create(scope = scope) { File(context.filesDir, "profile.preferences_pb") }
    private val profiles = DataStoreProfileRepository(store)
    private val media = ProfileMediaStore(context)

    // Stands in for the system photo picker: every launch answers with this file.
    private var picked: File? = null
    /**
     * Provided to the screen in place of an activity's registry, so launching a picker never
     * leaves the test.
     */
    private val picker = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Answers synchronously with the Uri of the picked file, or with null when no file is
            // set.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked?.let(Uri::fromFile))
            }
        }
    }

    @After
    fun closeStore() = scope.cancel()

    /**
     * Builds a view model over the same store and media; the last test builds a second one to
     * check what was persisted.
     */
    private fun personalization() = PersonalizationViewModel(profiles, AppearancePreferences(store), media)

    private fun open(): PersonalizationViewModel {
        // Onboarding is completed before the view model is built, so it loads a profile named Ada.
        runBlocking { profiles.completeOnboarding("Ada") }
        val vm = personalization()
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { ProfileScreen(vm) {} } }
        // Returns only once the loaded profile has reached the state, so every test starts on a
        // filled screen.
        await { vm.state.value.profile.displayName == "Ada" }
        return vm
    }

    // DataStore and media work run on other threads and resume on the main looper, which
    // waitUntil alone does not run here.
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Scrolls the node into view before clicking it.
     */
    private fun click(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    // Taps a button and waits for the profile change it starts; a picker gets [file].
    private fun tap(label: String, vm: PersonalizationViewModel, file: File? = null) {
        // Set before the click because the fake registry reads it at launch, which happens during
        // the click.
        picked = file
        click(label)
        // busy turning false marks the end of the import or removal the tap started.
        await { !vm.state.value.busy }
    }

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    private fun png() = File(context.cacheDir, "picture.png").apply {
        // A solid red 40×30 bitmap saved as PNG, a small valid image to pick.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // A 1×1 GIF89a with one frame; width gives its logical screen width.
    private fun gif(width: Int) = byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, width.toByte(), (width shr 8).toByte(), 1, 0) +
        listOf(0x80, 0, 0, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0x21, 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)
            .map { it.toByte() }

    /**
     * Reads the stored profile directly, bypassing the view model.
     */
    private fun stored() = runBlocking { profiles.readProfile() }

    @Test
    fun nameAndDescriptionAreEditedAndAnEmptyNameIsRefused() {
        val vm = open()
        click("Editar perfil")
        compose.onNodeWithText("Nombre o apodo").performTextClearance()
        // Saving with the name cleared shows the error; the test then fills in both fields and
        // saves again.
        click("Guardar")
        compose.onNodeWithText("Escribe un nombre o apodo.").assertExists()
        compose.onNodeWithText("Nombre o apodo").performTextInput("Grace")
        compose.onNodeWithText("Descripción opcional").performTextInput("Aprendo alemán")
        click("Guardar")
        // Storage is checked first, then the view model state, then the screen text.
        await { stored().displayName == "Grace" }
        assertEquals("Aprendo alemán", stored().description)
        await { vm.state.value.profile.description == "Aprendo alemán" }
        compose.onNodeWithText("Aprendo alemán").assertExists()
    }

    @Test
    fun anAvatarImageIsPickedAndRemoved() {
        val vm = open()
        tap("Elegir o reemplazar avatar", vm, png())
        // The stored avatar is a name that media.file resolves to a file, which must exist after
        // the pick.
        val avatar = media.file(stored().avatar)!!
        assertTrue(avatar.isFile)
        // Removing the avatar clears the stored name and deletes the file.
        tap("Eliminar avatar", vm)
        assertNull(stored().avatar)
        assertFalse(avatar.exists())
    }

    @Test
    fun aCoverImageIsPickedAndRemoved() {
        val vm = open()
        tap("Elegir o reemplazar portada", vm, png())
        val cover = stored().cover!!
        // A picked PNG becomes an IMAGE cover with a poster file.
        assertEquals(CoverKind.IMAGE, cover.kind)
        assertTrue(media.file(cover.poster)!!.isFile)
        tap("Eliminar portada", vm)
        assertNull(stored().cover)
        // media.file still returns a File for the removed name, so the check is that the file no
        // longer exists.
        assertFalse(media.file(cover.poster)!!.exists())
    }

    @Test
    fun aGifCoverIsKeptAndAnOversizedOneRefused() {
        val vm = open()
        // A GIF one pixel wide is kept as a GIF cover with both the animation file and a poster.
        tap("Elegir o reemplazar portada", vm, file("small.gif", gif(1)))
        val cover = stored().cover!!
        assertEquals(CoverKind.GIF, cover.kind)
        assertTrue(media.file(cover.file)!!.isFile && media.file(cover.poster)!!.isFile)
        // A width of 2000 pixels is over the 1280px limit the message names, so the GIF is refused
        // and the earlier cover stays stored.
        tap("Elegir o reemplazar portada", vm, file("wide.gif", gif(2000)))
        compose.onNodeWithText("El GIF admite hasta 1280px por lado.").assertExists()
        assertEquals(cover, stored().cover)
    }

    // The start driver's screen size.
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun aVideoClipIsExportedWithProgressAndTheExportCanBeCancelled() {
        val vm = open()
        // Random bytes are enough because the metadata shadow answers for this file's data source.
        val clip = file("clip.mp4", Random.nextBytes(40_000))
        val source = DataSource.toDataSource(context, Uri.fromFile(clip))
        // The shadow reports that the file has video and lasts 4000 ms, the unit
        // METADATA_KEY_DURATION uses.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        tap("Elegir o reemplazar portada", vm, clip)
        // A video pick opens the trim dialog before anything is stored.
        compose.onNodeWithText("Recortar portada").assertExists()
        compose.onNodeWithText("Usar fragmento").performClick()
        // Advances the main looper clock by 300 ms, enough for the export to start but not finish,
        // so progress lies between 1 and 99.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        compose.waitForIdle()
        assertTrue(vm.state.value.progress!! in 1..99)
        // The progress is also exposed as a progress bar node.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        compose.onNodeWithText("Cancelar procesamiento").performClick()
        // After cancelling, nothing is stored and the draft stays, so the trim can be run again.
        await { !vm.state.value.busy }
        assertNull(stored().cover)
        assertTrue(vm.state.value.draft != null)

        compose.onNodeWithText("Usar fragmento").performClick()
        // Two seconds of looper time let the second export finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { stored().cover != null }
        val cover = stored().cover!!
        assertEquals(CoverKind.VIDEO, cover.kind)
        assertTrue(media.file(cover.file)!!.isFile)
        // The draft is cleared once the cover is saved, which closes the trim dialog.
        await { vm.state.value.draft == null }
        compose.onNodeWithText("Recortar portada").assertDoesNotExist()
    }

    @Test
    fun eachAppearanceSettingIsAppliedAndKeptForAFreshViewModel() {
        // This view model is built before onboarding is completed; the loaded check inside the
        // loop waits for it.
        val vm = personalization()
        runBlocking { profiles.completeOnboarding("Ada") }
        // RepikaApp takes its own ProfileViewModel over the same profile store.
        val app = ProfileViewModel(profiles, SavedStateHandle())
        // These three are written from inside the composition on every recomposition, so they hold
        // what the last applied appearance produced.
        var dark = false
        var fontScale = 0f
        var reduceMotion = false
        compose.setContent {
            val state by vm.state.collectAsState()
            // As MainActivity hosts the screens: the page's content colour follows the theme.
            RepikaAppearance(state.appearance) {
                RepikaApp(app) {
                    // A light content colour, with luminance over 0.5, means the dark theme is in
                    // effect.
                    dark = LocalContentColor.current.luminance() > 0.5f
                    fontScale = LocalDensity.current.fontScale
                    reduceMotion = LocalReduceMotion.current
                }
            }
        }
        // As the settings screen does: each choice copies the current appearance.
        listOf<(AppearanceSettings) -> AppearanceSettings>(
            { it.copy(theme = AppTheme.DARK) }, { it.copy(highContrast = true) },
            { it.copy(readingSize = ReadingSize.VERY_LARGE) }, { it.copy(reduceMotion = true) },
        ).forEach { change ->
            await { vm.state.value.loaded && !vm.state.value.appearanceSaving }
            // Each change waits for the previous save and copies the appearance current at that
            // point, so all four changes add up instead of one overwriting another.
            vm.appearance(change(vm.state.value.appearance))
        }
        val chosen = AppearanceSettings(AppTheme.DARK, highContrast = true, readingSize = ReadingSize.VERY_LARGE, reduceMotion = true)
        await { !vm.state.value.appearanceSaving }
        assertEquals(chosen, vm.state.value.appearance)
        // waitForIdle lets the composition catch up, so the captured values reflect the final
        // appearance.
        compose.waitForIdle()
        assertTrue(dark && reduceMotion)
        // The VERY_LARGE reading size gives a font scale of 1.3.
        assertEquals(1.3f, fontScale)

        // A new view model on the same store must read back all four choices.
        val fresh = personalization()
        await { fresh.state.value.loaded }
        assertEquals(chosen, fresh.state.value.appearance)
    }
}
