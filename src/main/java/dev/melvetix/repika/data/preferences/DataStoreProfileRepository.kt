/*
 * Implements ProfileRepository over a Preferences DataStore, with one key per profile field.
 * decode builds a LocalProfile from a snapshot and write stores one back, and both write paths
 * pass the profile through validatedProfile first. completeOnboarding decodes and writes inside
 * the same edit, so the profile fields it leaves untouched keep the values stored at that moment.
 * updateProfile replaces every field with the given profile.
 */
package dev.melvetix.repika.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DataStoreProfileRepository(private val store: DataStore<Preferences>) : ProfileRepository {
    private val name = stringPreferencesKey("profile_display_name")
    private val description = stringPreferencesKey("profile_description")
    private val avatar = stringPreferencesKey("profile_avatar")
    /**
     * A cover takes three keys, and it exists only while this one names a CoverKind constant. File
     * and poster may each be absent; for example, kind "GIF" with no poster key decodes to
     * CoverMedia(GIF, file, null).
     */
    private val coverKind = stringPreferencesKey("profile_cover_kind")
    private val coverFile = stringPreferencesKey("profile_cover_file")
    private val coverPoster = stringPreferencesKey("profile_cover_poster")
    private val onboarded = booleanPreferencesKey("profile_onboarding_completed")

    // An unknown cover kind reads as no cover.
    private fun decode(prefs: Preferences) = LocalProfile(
        prefs[name] ?: "", prefs[description] ?: "", prefs[avatar],
        CoverKind.entries.firstOrNull { it.name == prefs[coverKind] }?.let { CoverMedia(it, prefs[coverFile], prefs[coverPoster]) },
        prefs[onboarded] ?: false,
    )

    override fun observeProfile(): Flow<LocalProfile> = store.data.map { decode(it) }

    /**
     * Takes a single snapshot of the observed flow and stops collecting.
     */
    override suspend fun readProfile() = observeProfile().first()

    override suspend fun completeOnboarding(displayName: String) {
        // Validation runs inside the edit transform. If it throws, the edit fails and nothing is
        // stored.
        store.edit { write(it, validatedProfile(decode(it).copy(displayName = displayName, onboardingCompleted = true))) }
    }

    override suspend fun updateProfile(profile: LocalProfile) {
        // The profile is validated before the store is opened, so an invalid profile throws
        // without touching any key.
        val valid = validatedProfile(profile)
        store.edit { write(it, valid) }
    }

    private fun write(prefs: MutablePreferences, profile: LocalProfile) {
        prefs[name] = profile.displayName
        prefs[description] = profile.description
        prefs[onboarded] = profile.onboardingCompleted
        // A null value removes the key.
        listOf(avatar to profile.avatar, coverKind to profile.cover?.kind?.name, coverFile to profile.cover?.file,
            coverPoster to profile.cover?.poster).forEach { (key, value) -> if (value == null) prefs -= key else prefs[key] = value }
    }
}
