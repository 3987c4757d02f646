@file:JvmName("ProfileRepositoryKt")

package dev.melvetix.repika.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "local_profile")

// The callers use the getter form; the JVM name keeps it apart from the property's own getter.
@JvmName("profileDataStoreOf")
fun Context.getProfileDataStore(): DataStore<Preferences> = profileDataStore

fun validatedProfile(profile: LocalProfile): LocalProfile {
    require(profile.displayName.trim().isNotEmpty()) { "Escribe un nombre o apodo." }
    // Code points are counted, so a surrogate-pair emoji uses one of the 160, and the description
    // is not trimmed first.
    require(profile.description.codePointCount(0, profile.description.length) <= 160) {
        "La descripción admite hasta 160 caracteres."
    }
    return profile.copy(displayName = profile.displayName.trim())
}
