/*
 * Stores reminder settings and per-day reminder bookkeeping in a Preferences DataStore. Settings
 * are decoded with fallbacks on every read, and each save bumps a revision counter. `claim`
 * reserves a date-prefixed key inside one edit, checking the current settings, revision and daily
 * quota. `markSent` records delivery in a separate set that `count` can query.
 */
package dev.melvetix.repika.reminders

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ReminderPreferences(private val store: DataStore<Preferences>) {
    private val mode = stringPreferencesKey("reminders_mode")
    private val windows = stringSetPreferencesKey("reminders_windows")
    private val max = intPreferencesKey("reminders_daily_max")
    private val revision = longPreferencesKey("reminders_revision")
    private val claims = stringSetPreferencesKey("reminders_claims")
    private val sent = stringSetPreferencesKey("reminders_sent")

    /**
     * Missing values fall back to mode OFF, windows AFTERNOON, daily max 1 and revision 0; a
     * stored max of 7 reads as 3, and unknown window names are dropped.
     */
    private fun decode(prefs: Preferences) = ReminderSettings(
        ReminderMode.entries.firstOrNull { it.name == prefs[mode] } ?: ReminderMode.OFF,
        prefs[windows]?.mapNotNull { name -> ReminderWindow.entries.firstOrNull { it.name == name } }
            ?.toSet() ?: setOf(ReminderWindow.AFTERNOON),
        (prefs[max] ?: 1).coerceIn(1, 3), prefs[revision] ?: 0L
    )

    fun observe(): Flow<ReminderSettings> = store.data.map { decode(it) }

    suspend fun read() = observe().first()

    suspend fun save(settings: ReminderSettings) {
        settings.validated()
        store.edit {
            it[mode] = settings.mode.name
            it[windows] = settings.windows.map(ReminderWindow::name).toSet()
            it[max] = settings.dailyMax
            // Incrementing on every save makes claims carrying an older revision fail in `claim`.
            it[revision] = (it[revision] ?: 0L) + 1L
        }
    }

    // Keys are prefixed with their date followed by ':'.
    suspend fun count(date: String, reserved: Boolean = false) =
        (store.data.first()[if (reserved) claims else sent] ?: emptySet()).count { it.startsWith("$date:") }

    /**
     * Returns true only when the key was newly added to the claims set.
     */
    suspend fun claim(key: String, expectedRevision: Long): Boolean {
        var accepted = false
        // Reading and writing in one edit keeps two concurrent claims from both passing the quota
        // check.
        store.edit { current ->
            val settings = decode(current); val active = current[claims] ?: emptySet()
            // With key "d:x", an existing "d:y" counts toward the limit; a key without ':' uses
            // the whole key as its date.
            val date = key.substringBefore(':')
            if (settings.enabled && settings.revision == expectedRevision && key !in active && active.count { it.startsWith("$date:") } < settings.dailyMax) {
                current[claims] = active + key
                accepted = true
            }
        }
        return accepted
    }

    suspend fun markSent(key: String) {
        store.edit { current -> current[sent] = (current[sent] ?: emptySet()) + key }
    }
}
