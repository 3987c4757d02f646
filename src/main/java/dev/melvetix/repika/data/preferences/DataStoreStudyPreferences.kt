/*
 * Keeps the study settings in a Preferences DataStore. Each setter writes one key, and the two
 * numeric setters reject values outside their allowed lists with require, which throws
 * IllegalArgumentException before anything is written. observe reads the four keys back and
 * replaces an unknown enum name, or a number missing from those lists, with the StudySettings
 * default. As a result, no value outside those lists or enums leaves observe.
 */
package dev.melvetix.repika.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.melvetix.repika.domain.review.ReviewProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Stored by name under study_default_method. Unlike EvaluationMethod, it has a third value,
 * ASK_EVERY_TIME.
 */
enum class DefaultEvaluationMethod { CLASSIC, MULTIPLE_CHOICE, ASK_EVERY_TIME }

/** The defaults are those of StudyRepository.start. */
data class StudySettings(
    val profile: ReviewProfile = ReviewProfile.FREQUENT_7,
    val deckReviewDays: Int = 7,
    val sessionSize: Int = 20,
    val defaultMethod: DefaultEvaluationMethod = DefaultEvaluationMethod.CLASSIC,
)

class DataStoreStudyPreferences(private val store: DataStore<Preferences>) {
    private val profile = stringPreferencesKey("study_profile")
    private val deckReviewDays = intPreferencesKey("study_deck_review_days")
    private val sessionSize = intPreferencesKey("study_session_size")
    private val method = stringPreferencesKey("study_default_method")

    /** A stored value outside the allowed ones reads as its default. */
    fun observe(): Flow<StudySettings> = store.data.map { prefs ->
        val defaults = StudySettings()
        StudySettings(
            ReviewProfile.entries.firstOrNull { it.name == prefs[profile] } ?: defaults.profile,
            prefs[deckReviewDays]?.takeIf { it in DeckReviewDays } ?: defaults.deckReviewDays,
            prefs[sessionSize]?.takeIf { it in SessionSizes } ?: defaults.sessionSize,
            DefaultEvaluationMethod.entries.firstOrNull { it.name == prefs[method] } ?: defaults.defaultMethod,
        )
    }

    suspend fun setGlobalProfile(value: ReviewProfile) {
        store.edit { it[profile] = value.name }
    }

    suspend fun setDeckReviewDays(days: Int) {
        // Throws IllegalArgumentException for a value outside the list, such as 14, and nothing is
        // written.
        require(days in DeckReviewDays)
        store.edit { it[deckReviewDays] = days }
    }

    suspend fun setSessionSize(size: Int) {
        require(size in SessionSizes)
        store.edit { it[sessionSize] = size }
    }

    suspend fun setDefaultMethod(value: DefaultEvaluationMethod) {
        store.edit { it[method] = value.name }
    }

    // The values the settings screen offers and the backup accepts.
    private companion object {
        /**
         * Only membership is checked, so the order of these values does not matter.
         */
        val DeckReviewDays = listOf(7, 15, 30)
        val SessionSizes = listOf(10, 20, 30)
    }
}
