package dev.melvetix.repika.backup

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.room.Room
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.reminders.ReminderService
import dev.melvetix.repika.widget.WidgetUpdates
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Export, import and restore of the whole app: the database, the local_profile settings and the
 * profile's media files. Every failure throws; BackupViewModel turns it into its message.
 */
class BackupRepository(private val context: Context, private val database: RepikaDatabase) {

    suspend fun export(): BackupPreview = withContext(Dispatchers.IO) {
        prepared { file ->
            write(context, database, file)
            preview(file, BackupArchive.read(file))
        }
    }

    /** Copies the document, then checks it whole: archive, settings, and the library on a scratch database. */
    suspend fun inspect(uri: Uri): BackupPreview = withContext(Dispatchers.IO) {
        prepared { file ->
            (context.contentResolver.openInputStream(uri) ?: error("Documento no disponible.")).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            val backup = BackupArchive.read(file)
            settings(backup.preferences)
            // validate fills the database it is given, so it never gets the user's.
            val scratch = File(context.cacheDir, "backup-scratch.db").path
            context.deleteDatabase(scratch)
            val check = Room.databaseBuilder(context, RepikaDatabase::class.java, scratch).build()
            try {
                BackupDatabase.validate(check, backup.library)
            } finally {
                check.close()
                context.deleteDatabase(scratch)
            }
            preview(file, backup)
        }
    }

    suspend fun save(preview: BackupPreview, uri: Uri) = withContext(Dispatchers.IO) {
        (context.contentResolver.openOutputStream(uri) ?: error("Documento no disponible.")).use { output ->
            preview.file.inputStream().use { it.copyTo(output) }
        }
    }

    /**
     * Replaces everything with the archive. It runs to its end even when the screen goes away, and
     * the next start waits for it. False: the data is restored but the widget or the reminders were
     * not refreshed.
     */
    suspend fun restore(preview: BackupPreview): Boolean {
        withContext(Dispatchers.IO + NonCancellable) {
            transfers.withLock {
                begin(preview)
                check(recover(context, database)) { "El respaldo no se pudo aplicar; se recuperó el estado anterior." }
            }
        }
        return try {
            // refresh: widget and reminders
            WidgetUpdates.request(context)
            ReminderService(context).reconcile()
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Keeps the current state as the recovery archive and a copy of the backup, then writes the journal. */
    internal suspend fun begin(preview: BackupPreview) {
        val folder = journal(context).parentFile!!.apply { mkdirs() }
        write(context, database, File(folder, ROLLBACK))
        preview.file.copyTo(File(folder, RESTORE), overwrite = true)
        commit(context, RESTORE)
    }

    private inline fun <T> prepared(block: (File) -> T): T {
        val file = File.createTempFile("repika-", ".zip", context.cacheDir)
        return try {
            block(file)
        } catch (error: Exception) {
            file.delete()
            throw error
        }
    }

    private fun preview(file: File, backup: BackupPackage) = BackupPreview(
        file,
        backup.library.components.mapValues { it.value.size },
        backup.manifest.getString("exportedAt"),
        backup.manifest.getJSONArray("warnings").let { warnings -> List(warnings.length()) { warnings.getString(it) } },
    )

    companion object {
        private const val RESTORE = "restore.zip"
        private const val ROLLBACK = "rollback.zip"
        private const val MEDIA_BYTES = 20L * 1024 * 1024
        private val transfers = Mutex()

        // The local_profile keys a backup carries (profile, study, appearance and collection settings).
        private val texts = setOf(
            "profile_display_name", "profile_description", "profile_cover_kind", "study_profile", "study_default_method",
            "appearance_theme", "appearance_reading_size", "last_used_deck_id",
        )
        private val flags = setOf("profile_onboarding_completed", "appearance_high_contrast", "appearance_reduce_motion")
        private val numbers = setOf("study_deck_review_days", "study_session_size")

        // The profile's files travel as media entries and get new names when they are restored.
        private val mediaKeys = listOf(
            "profile_avatar" to "media/avatar.webp", "profile_cover_file" to "media/cover.webp", "profile_cover_poster" to "media/poster.webp",
        )

        /** Present while a restore has not finished: it names the archive the next start applies. */
        fun journal(context: Context) = File(context.filesDir, "backup/journal")

        suspend fun awaitTransfers() = transfers.withLock { }

        /** Finishes or rolls back an interrupted restore, then opens the database. */
        suspend fun ensureReady(context: Context, database: RepikaDatabase) {
            transfers.withLock {
                recover(context, database)
                database.openHelper.writableDatabase
            }
        }

        /** ProfileMediaStore's folder, whose files the profile settings name. */
        private fun media(context: Context) = File(context.filesDir, "media")

        private fun commit(context: Context, archive: String) {
            val journal = journal(context)
            val next = File(journal.parentFile, "journal.tmp").apply { writeText(archive) }
            check(next.renameTo(journal))
        }

        /**
         * Applies the archive the journal names. A backup that cannot be applied is rolled back to
         * the recovery archive, and false is returned. Leftovers of a restore that never wrote its
         * journal are dropped.
         */
        private suspend fun recover(context: Context, database: RepikaDatabase): Boolean {
            val journal = journal(context)
            val folder = journal.parentFile!!
            var completed = true
            if (journal.exists()) {
                val archive = journal.readText()
                try {
                    apply(context, database, BackupArchive.read(File(folder, archive)))
                } catch (error: Exception) {
                    if (archive == ROLLBACK) throw error
                    commit(context, ROLLBACK)
                    apply(context, database, BackupArchive.read(File(folder, ROLLBACK)))
                    completed = false
                }
            }
            listOf(journal, File(folder, RESTORE), File(folder, ROLLBACK)).forEach { it.delete() }
            return completed
        }

        private suspend fun write(context: Context, database: RepikaDatabase, file: File) {
            val preferences = context.profileDataStore.data.first()
            val warnings = mutableListOf<String>()
            val media = mediaKeys.mapNotNull { (key, entry) ->
                preferences[stringPreferencesKey(key)]?.let { File(media(context), it) }?.takeIf { it.isFile }?.let { source ->
                    // An import refuses a media entry over 20 MiB, so such a file stays out.
                    if (source.length() <= MEDIA_BYTES) entry to source.readBytes()
                    else null.also { warnings += "Un archivo del perfil supera 20 MiB y no se incluyó en el respaldo." }
                }
            }.toMap()
            val settings = preferences.asMap().filterKeys { it.name in texts + flags + numbers }.mapKeys { it.key.name }
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            BackupArchive.write(file, BackupDatabase.snapshot(database), JSONObject(settings), media, version, warnings)
        }

        /** The backup's settings as preference entries; an unknown key or a wrongly typed value refuses the backup. */
        private fun settings(json: JSONObject): List<Preferences.Pair<*>> = json.keys().asSequence().map { name ->
            val value = json.get(name)
            when {
                name in texts && value is String -> stringPreferencesKey(name) to value
                name in flags && value is Boolean -> booleanPreferencesKey(name) to value
                name in numbers && value is Int -> intPreferencesKey(name) to value
                else -> throw IllegalArgumentException("Ajuste incompatible: $name.")
            }
        }.toList()

        /** Database, media files, then settings; each step can run again after an interruption. */
        private suspend fun apply(context: Context, database: RepikaDatabase, backup: BackupPackage) {
            val settings = settings(backup.preferences)
            BackupDatabase.replace(database, backup.library, pauseActive = true)
            val folder = media(context).apply { mkdirs() }
            val files = backup.media.mapValues { (entry, bytes) ->
                File(folder, "${UUID.randomUUID()}-${entry.substringAfter('/')}").apply { writeBytes(bytes) }.name
            }
            var replaced = emptyList<String>()
            context.profileDataStore.edit { preferences ->
                replaced = mediaKeys.mapNotNull { preferences[stringPreferencesKey(it.first)] }
                val carried = texts + flags + numbers + mediaKeys.map { it.first }
                preferences.asMap().keys.filter { it.name in carried }.forEach { preferences -= it }
                preferences.putAll(*settings.toTypedArray())
                mediaKeys.forEach { (key, entry) -> files[entry]?.let { preferences[stringPreferencesKey(key)] = it } }
            }
            replaced.forEach { File(folder, it).delete() }
        }
    }
}
