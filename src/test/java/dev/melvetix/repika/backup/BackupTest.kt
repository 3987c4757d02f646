/*
 * Drives backup export, import and restart recovery under Robolectric. BackupActivity is launched
 * with a backup_action extra, its document picker is answered through the shadow activity, and the
 * Compose rule waits for the screen's Spanish status texts. Each test starts from an emptied
 * install, fills a small library with a profile and a setting, and compares BackupDatabase
 * snapshots before and after. The db field is replaced whenever restart runs, and the journal
 * tests call restart to act as a new process before ensureReady.
 */
package dev.melvetix.repika.backup

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.ReviewLogEntity
import dev.melvetix.repika.data.local.SessionCardEntity
import dev.melvetix.repika.data.local.StudySessionEntity
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.forgetDatabase
import dev.melvetix.repika.freshInstall
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * An empty rule, since ActivityScenario launches the activity and the rule only finds and
     * waits for nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * The profile avatar lives here, so it is wiped with the rest of the app's data and checked
     * after a restore.
     */
    private val media = File(context.filesDir, "media")
    private val avatar = byteArrayOf(1, 2, 3)
    /**
     * Set by restart, which emptied calls before every test and again whenever a test simulates a
     * new process.
     */
    private lateinit var db: RepikaDatabase

    @Before
    fun emptyApp() = emptied()

    /**
     * Closes the instance current at the end; earlier ones were already closed by forgetDatabase
     * during restart.
     */
    @After
    fun close() = db.close()

    @Test
    fun exportIsSavedToTheChosenDocument() {
        fill()
        val target = File(context.cacheDir, "chosen.zip")
        val document = Uri.parse("content://documentos/respaldo.zip")
        // The content URI has no provider behind it, so the shadow resolver hands the screen this
        // stream and the export lands in target.
        shadowOf(context.contentResolver).registerOutputStream(document, target.outputStream())
        launch("export").use { screen ->
            waitFor("Elegir dónde guardar").performClick()
            screen.pick(Intent.ACTION_CREATE_DOCUMENT, document)
            waitFor("Respaldo guardado correctamente.")
        }
        val saved = BackupArchive.read(target)
        assertEquals(snapshot().json().toString(), saved.library.json().toString())
        // One deck, two cards, one session and one log, as fill creates them.
        assertEquals(listOf(1, 2, 1, 1), listOf("decks", "flashcards", "study_sessions", "review_logs").map { saved.library.components.getValue(it).size })
        assertEquals(30, saved.preferences.getInt("study_session_size"))
        // The avatar saved locally as still-avatar.webp is stored in the archive under
        // media/avatar.webp.
        assertArrayEquals(avatar, saved.media["media/avatar.webp"])
    }

    @Test
    fun importIntoAnEmptiedAppBringsBackLibraryHistorySettingsAndMedia() {
        val session = fill()
        // The archive is made directly through the repository, and only the import goes through
        // the screen.
        val archive = runBlocking { BackupRepository(context, db).export().file }
        val before = snapshot()
        // Wipes the database, settings and media and reopens db, so the import starts from an
        // empty app.
        emptied()
        launch("import").use { screen ->
            screen.pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(archive))
            waitFor("Confirmar reemplazo completo").performClick()
            waitFor("Respaldo restaurado. Al volver a Inicio se cargarán los datos recuperados.")
            // Leaving the screen after a restore starts MainActivity, which the next line checks.
            compose.onNodeWithText("Atrás").performClick()
        }
        assertEquals("dev.melvetix.repika.MainActivity", shadowOf(context).nextStartedActivity.component!!.className)
        assertEquals(before, snapshot())
        runBlocking {
            assertEquals(1L, db.progressDao().completedSessions())
            assertEquals("CORRECT", db.studyDao().logs(session).single().result)
            assertEquals(30, DataStoreStudyPreferences(context.profileDataStore).observe().first().sessionSize)
            val profile = DataStoreProfileRepository(context.profileDataStore).readProfile()
            assertEquals("Ada" to true, profile.displayName to profile.onboardingCompleted)
            // The avatar's file name is read from the restored profile, because it need not match
            // the name fill wrote.
            assertArrayEquals(avatar, File(media, profile.avatar!!).readBytes())
        }
    }

    @Test
    fun aForeignFileIsRefusedAndTheDataStays() {
        fill()
        val before = snapshot()
        // A zip name with plain text inside, so inspection must refuse it by its content, not by
        // its name.
        val foreign = File(context.cacheDir, "notas.zip").apply { writeText("Lista de la compra") }
        launch("import").use { screen ->
            screen.pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(foreign))
            waitFor("No se completó la operación. Comprueba el archivo, espacio disponible y acceso al documento. Tus datos anteriores se conservan.")
        }
        assertEquals(before, snapshot())
        assertEquals("Ada", runBlocking { DataStoreProfileRepository(context.profileDataStore).readProfile().displayName })
    }

    @Test
    fun aRestoreInterruptedAfterItsJournalIsCompletedAtTheNextStart() = runBlocking {
        fill()
        val backup = BackupRepository(context, db).export()
        val before = snapshot()
        emptied()
        // Begins a restore and then restarts before anything completes it, so only the next
        // start's ensureReady can finish it.
        BackupRepository(context, db).begin(backup)
        restart()
        BackupRepository.awaitTransfers()
        BackupRepository.ensureReady(context, db)
        // A finished restore leaves no journal behind.
        assertFalse(BackupRepository.journal(context).exists())
        assertEquals(before, snapshot())
        val profile = DataStoreProfileRepository(context.profileDataStore).readProfile()
        assertArrayEquals(avatar, File(media, profile.avatar!!).readBytes())
    }

    @Test
    fun aRestoreThatCannotBeCompletedIsRolledBackAtTheNextStart() = runBlocking {
        fill()
        val backup = BackupRepository(context, db).export()
        emptied()
        // One deck gives a state that differs from both the empty app and the backup, so the
        // rollback is visible.
        RoomDeckRepository(db, Clock.systemUTC()).save(null, DeckInput("Previo"))
        val previous = snapshot()
        BackupRepository(context, db).begin(backup)
        // Overwriting the staged restore.zip beside the journal with text leaves an archive that
        // cannot be read, so ensureReady must restore the previous data.
        File(BackupRepository.journal(context).parentFile, "restore.zip").writeText("dañado")
        restart()
        BackupRepository.ensureReady(context, db)
        assertFalse(BackupRepository.journal(context).exists())
        assertEquals(previous, snapshot())
    }

    @Test
    fun inspectRefusesBrokenBackupsAndNeverWritesTheUsersDatabase() = runBlocking {
        fill()
        val repository = BackupRepository(context, db)
        val exported = repository.export().file
        val good = BackupArchive.read(exported)
        val before = snapshot()
        // Copies the good library with only the first row of one table changed through change.
        fun changed(table: String, change: (Map<String, Any?>) -> Map<String, Any?>) = BackupLibrary(
            good.library.components + (table to good.library.components.getValue(table).mapIndexed { index, row -> if (index == 0) BackupRecord(change(row.values)) else row }),
        )
        // Writes a new archive with the given library and preferences and the good backup's media.
        fun archive(library: BackupLibrary, preferences: JSONObject = good.preferences) =
            File.createTempFile("case", ".zip", context.cacheDir).also { BackupArchive.write(it, library, preferences, good.media, "1", emptyList()) }
        // Copies every entry of the exported archive and changes only the text of library.json.
        val tampered = File.createTempFile("case", ".zip", context.cacheDir).also { file ->
            ZipFile(exported).use { zip ->
                ZipOutputStream(file.outputStream()).use { out ->
                    zip.entries().asSequence().forEach { entry ->
                        val bytes = zip.getInputStream(entry).readBytes()
                        out.putNextEntry(ZipEntry(entry.name))
                        out.write(if (entry.name == "library.json") bytes.decodeToString().replace("perro", "gato").encodeToByteArray() else bytes)
                        out.closeEntry()
                    }
                }
            }
        }
        // The cases are a session card pointing at a session that does not exist, a review log id
        // in upper case, a log with another attempt number, and a session size stored as a string.
        // inspect must throw for each one.
        listOf(
            tampered,
            archive(changed("session_cards") { it + ("sessionId" to "${UUID.randomUUID()}") }),
            archive(changed("review_logs") { it + ("id" to "${it["id"]}".uppercase()) }),
            archive(changed("review_logs") { it + ("attemptNumber" to 2L) }),
            archive(good.library, JSONObject(good.preferences.toString()).put("study_session_size", "30")),
        ).forEach { broken ->
            assertThrows(Exception::class.java) { runBlocking { repository.inspect(Uri.fromFile(broken)) } }
        }
        // A sound backup of another library is checked without replacing anything.
        val other = repository.inspect(Uri.fromFile(archive(BackupLibrary(good.library.components.mapValues { emptyList() }))))
        assertEquals(0, other.counts["decks"])
        assertEquals(before, snapshot())
        // inspect leaves its checked copy as a file, while the snapshot above shows the database
        // untouched.
        assertTrue(other.file.isFile)
    }

    /** A library with two cards and one finished session, a profile with an avatar and a study setting. */
    private fun fill(): String = runBlocking {
        // A fixed clock, so every save in the fill gets the same timestamps.
        val clock = Clock.fixed(Instant.parse("2024-03-10T09:00:00Z"), ZoneOffset.UTC)
        val deck = RoomDeckRepository(db, clock).save(null, DeckInput("Inglés", "Nivel A1"))
        val cards = RoomFlashcardRepository(db, clock, ZoneOffset.UTC)
        val card = cards.save(null, CardInput(deck, "dog", "perro", listOf("A big dog.")), false)
        cards.save(null, CardInput(deck, "cat", "gato"), false)
        val session = "${UUID.randomUUID()}"
        db.studyDao().insertSession(
            StudySessionEntity(session, "SCHEDULED", "COMPLETED", "FREQUENT_7", "UTC", 1, 2, 1, null, "CLASSIC", "[]", "SMART", "2024-03-10", 10, 7, null, null),
        )
        // A card row and a log with a CORRECT result, which the import test reads back through
        // logs(session).
        db.studyDao().insertCards(listOf(SessionCardEntity(session, "$card", "$card", 0, 0, "dog", "perro", emptyList(), 1, "CORRECT", "2024-03-10", "CORRECT", true, true, "$deck")))
        db.studyDao().append(ReviewLogEntity("${UUID.randomUUID()}", session, "$card", "$card", "SCHEDULED", "CORRECT", 1, 2, "2024-03-10", "UTC", "CLASSIC", null))
        DataStoreStudyPreferences(context.profileDataStore).setSessionSize(30)
        val profiles = DataStoreProfileRepository(context.profileDataStore)
        profiles.completeOnboarding("Ada")
        File(media.apply { mkdirs() }, "still-avatar.webp").writeBytes(avatar)
        profiles.updateProfile(profiles.readProfile().copy(avatar = "still-avatar.webp"))
        // The session id is returned so the import test can look up its logs after restoring.
        session
    }

    /** No database file, no settings, no profile media. */
    private fun emptied() {
        // With WorkManager's test driver: a restore asks the reminders to reschedule through it.
        freshInstall(context)
        // freshInstall clears the database and the settings store but not the media folder, so it
        // is deleted here.
        media.deleteRecursively()
        restart()
    }

    /** As in a new process: the database is opened again from its file, view models get this test's application. */
    private fun restart() {
        forgetDatabase()
        // The factory keeps a cached instance that holds an Application. Clearing it makes the
        // next activity build its view models with this test's application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run {
            isAccessible = true
            set(null, null)
        }
        db = RepikaDatabase.getInstance(context)
    }

    /**
     * The comparison tests use this as their whole-library value, read from the db open at the
     * time of the call.
     */
    private fun snapshot() = runBlocking { BackupDatabase.snapshot(db) }

    /**
     * waitForIdle lets the screen's first composition settle before a test looks for nodes.
     */
    private fun launch(action: String): ActivityScenario<BackupActivity> =
        ActivityScenario.launch<BackupActivity>(Intent(context, BackupActivity::class.java).putExtra("backup_action", action)).also { compose.waitForIdle() }

    /** Answers the document picker the screen started. */
    private fun ActivityScenario<BackupActivity>.pick(action: String, uri: Uri) = onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // Delivers RESULT_OK with the URI as data, as if the user had picked that document.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Polls for up to twenty seconds until some node shows the text. The single-node lookup
        // then fails if there is more than one.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }
}
