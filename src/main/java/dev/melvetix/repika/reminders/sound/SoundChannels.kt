package dev.melvetix.repika.reminders.sound

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.reminders.ReminderPublisher
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

enum class ReminderSound(val label: String) {
    SYSTEM("Sonido de notificación de Android"),
    CUSTOM("Sonido personalizado"),
}

/** customChannel is the channel of the last imported sound, null before the first import. */
data class SoundSelection(val kind: ReminderSound, val customChannel: String?)

/** At most 2 MiB and 10 seconds, as the sound settings say. */
object SoundLimits {
    fun validate(bytes: Long, durationUs: Long) {
        require(bytes in 1..2_097_152L) { "El audio debe ocupar como máximo 2 MiB." }
        require(durationUs <= 10_000_000L) { "El sonido supera 10 segundos." }
    }
}

/**
 * One notification channel per sound: Android fixes a channel's sound when it is created, so the
 * system sound has its channel and each imported file gets one of the two custom slots, with its
 * local copy, and keeps it.
 */
class SoundChannels(private val context: Context) {
    private val store = context.profileDataStore
    private val manager = NotificationManagerCompat.from(context)

    suspend fun selection(): SoundSelection = store.data.first().let { prefs ->
        SoundSelection(ReminderSound.entries.firstOrNull { it.name == prefs[KIND] } ?: ReminderSound.SYSTEM, prefs[CUSTOM])
    }

    /** The selected sound's channel, created when missing; a custom one whose copy is gone falls back to the system sound. */
    suspend fun active(): NotificationChannel {
        val selection = selection()
        val custom = selection.customChannel?.takeIf { selection.kind == ReminderSound.CUSTOM && file(it).exists() }
        val id = custom ?: ReminderPublisher.CHANNEL
        manager.getNotificationChannel(id)?.let { return it }
        val channel = NotificationChannel(id, if (custom == null) "Recordatorios" else "Recordatorios · sonido ${SLOTS.indexOf(id) + 1}", NotificationManager.IMPORTANCE_DEFAULT)
        if (custom != null) {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.sounds", file(custom))
            // The notification sound is played by the system UI, which needs to read the copy.
            context.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            channel.setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
        }
        manager.createNotificationChannel(channel)
        return channel
    }

    suspend fun select(sound: ReminderSound) {
        store.edit { it[KIND] = sound.name }
    }

    /** Validates a copy of the file, keeps it in a free custom slot and selects it. */
    suspend fun import(uri: Uri) = withContext(Dispatchers.IO) {
        val staged = File(context.cacheDir, "reminder_sound_import")
        try {
            (context.contentResolver.openInputStream(uri) ?: error("Archivo no disponible.")).use { input ->
                staged.outputStream().use { input.copyTo(it) }
            }
            validateSound(staged)
            val slot = SLOTS.firstOrNull { manager.getNotificationChannel(it) == null }
                ?: throw IllegalArgumentException("Los dos espacios personalizados ya tienen sonido; cámbialo en Ajustes del canal.")
            staged.copyTo(file(slot), overwrite = true)
            store.edit { it[KIND] = ReminderSound.CUSTOM.name; it[CUSTOM] = slot }
            active()
        } finally {
            staged.delete()
        }
    }

    private fun file(slot: String) = File(context.filesDir, "reminder_sounds/$slot")

    private companion object {
        val KIND = stringPreferencesKey("reminder_sound")
        val CUSTOM = stringPreferencesKey("reminder_sound_channel")
        val SLOTS = listOf("study_reminders_custom_1", "study_reminders_custom_2")
    }
}
