/*
 * Keeps the most recently used deck as a UUID string under one preferences key, reading one
 * snapshot of the store and writing through an atomic edit.
 */
package dev.melvetix.repika.data.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.UUID

class DataStoreCollectionPreferences(
    private val store: DataStore<Preferences>,
) : CollectionPreferences {

    // A stored value that is not a valid UUID is treated as absent.
    override suspend fun lastDeckId(): UUID? =
        store.data.first()[LastDeck]?.let { runCatching { UUID.fromString(it) }.getOrNull() }

    override suspend fun rememberDeck(id: UUID) {
        // Overwrites any earlier id, so only the latest deck is kept.
        store.edit { it[LastDeck] = id.toString() }
    }

    private companion object {
        val LastDeck = stringPreferencesKey("last_used_deck_id")
    }
}
