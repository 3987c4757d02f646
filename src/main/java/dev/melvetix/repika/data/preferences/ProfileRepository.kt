/*
 * Reads and changes the local profile; by default, observing emits a single read and editing
 * throws IllegalStateException unless overridden.
 */
package dev.melvetix.repika.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface ProfileRepository {
    suspend fun readProfile(): LocalProfile
    fun observeProfile(): Flow<LocalProfile> = flow { emit(readProfile()) }
    suspend fun completeOnboarding(displayName: String)
    suspend fun updateProfile(profile: LocalProfile) {
        error("Profile editing unavailable")
    }
}
