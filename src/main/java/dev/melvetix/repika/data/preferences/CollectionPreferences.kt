/*
 * Remembers one deck id between uses; lastDeckId may return null.
 */
package dev.melvetix.repika.data.preferences

import java.util.UUID

interface CollectionPreferences {
    suspend fun lastDeckId(): UUID?
    suspend fun rememberDeck(id: UUID)
}
