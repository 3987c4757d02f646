/*
 * Keeps the appearance settings in a Preferences DataStore, one key per field, with enum values
 * stored by their constant names. observe maps every snapshot of the store to an
 * AppearanceSettings and fills an absent key with the same default the data class declares, so a
 * fresh install reads as all defaults. save writes the four keys together in a single edit.
 */
package dev.melvetix.repika.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

enum class AppTheme { SYSTEM, LIGHT, DARK }

/** minimumScale is the font scale that a size other than SYSTEM keeps as a floor. */
enum class ReadingSize(val minimumScale: Float) { SYSTEM(1f), LARGE(1.15f), VERY_LARGE(1.3f) }

data class AppearanceSettings(
    val theme: AppTheme = AppTheme.SYSTEM,
    val highContrast: Boolean = false,
    val readingSize: ReadingSize = ReadingSize.SYSTEM,
    val reduceMotion: Boolean = false,
)

class AppearancePreferences(private val store: DataStore<Preferences>) {
    private val theme = stringPreferencesKey("appearance_theme")
    private val highContrast = booleanPreferencesKey("appearance_high_contrast")
    /**
     * The reading size is stored by constant name, so renaming a ReadingSize constant makes values
     * already stored read back as SYSTEM.
     */
    private val readingSize = stringPreferencesKey("appearance_reading_size")
    private val reduceMotion = booleanPreferencesKey("appearance_reduce_motion")

    // Unknown names read as SYSTEM.
    fun observe(): Flow<AppearanceSettings> = store.data.map { prefs ->
        AppearanceSettings(
            AppTheme.entries.firstOrNull { it.name == prefs[theme] } ?: AppTheme.SYSTEM,
            prefs[highContrast] ?: false,
            ReadingSize.entries.firstOrNull { it.name == prefs[readingSize] } ?: ReadingSize.SYSTEM,
            prefs[reduceMotion] ?: false,
        )
    }

    /**
     * All four keys are written even when only one field changed, so the stored settings always
     * match the object passed in.
     */
    suspend fun save(settings: AppearanceSettings) {
        store.edit {
            it[theme] = settings.theme.name
            it[highContrast] = settings.highContrast
            it[readingSize] = settings.readingSize.name
            it[reduceMotion] = settings.reduceMotion
        }
    }
}
