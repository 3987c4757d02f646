package dev.melvetix.repika.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import dev.melvetix.repika.domain.Deck
import dev.melvetix.repika.domain.Flashcard
import dev.melvetix.repika.domain.normalizedText
import java.time.Instant
import java.util.UUID

/**
 * UUID.fromString throws IllegalArgumentException on a malformed stored id rather than returning
 * null.
 */
fun DeckEntity.toDomain(): Deck =
    Deck(
        id = UUID.fromString(id),
        name = name,
        description = description,
        sourceLanguage = sourceLanguage,
        targetLanguage = targetLanguage,
        createdAt = Instant.ofEpochMilli(createdAt),
        updatedAt = Instant.ofEpochMilli(updatedAt)
    )

/**
 * Recomputing normalizedName on every conversion keeps it in step with name, and toEpochMilli
 * drops any sub-millisecond part of the timestamps.
 */
fun Deck.toEntity(): DeckEntity =
    DeckEntity(
        id = id.toString(),
        name = name,
        normalizedName = normalizedText(name),
        description = description,
        sourceLanguage = sourceLanguage,
        targetLanguage = targetLanguage,
        createdAt = createdAt.toEpochMilli(),
        updatedAt = updatedAt.toEpochMilli()
    )

fun FlashcardEntity.toDomain(): Flashcard =
    Flashcard(
        id = UUID.fromString(id),
        deckId = UUID.fromString(deckId),
        frontText = frontText,
        backText = backText,
        examples = examples,
        createdAt = Instant.ofEpochMilli(createdAt),
        updatedAt = Instant.ofEpochMilli(updatedAt)
    )

/**
 * normalizedFront is the column probableDuplicates matches against, so it has to come from the
 * same normalizedText call.
 */
fun Flashcard.toEntity(): FlashcardEntity =
    FlashcardEntity(
        id = id.toString(),
        deckId = deckId.toString(),
        frontText = frontText,
        normalizedFront = normalizedText(frontText),
        backText = backText,
        examples = examples,
        createdAt = createdAt.toEpochMilli(),
        updatedAt = updatedAt.toEpochMilli()
    )

@Entity(tableName = "decks")
data class DeckEntity(
    @PrimaryKey val id: String,
    val name: String,
    val normalizedName: String,
    val description: String?,
    val sourceLanguage: String?,
    val targetLanguage: String?,
    val createdAt: Long,
    val updatedAt: Long,
)

/**
 * Deleting a deck row cascades to its cards, and the deckId index serves the per-deck queries.
 */
@Entity(
    tableName = "flashcards",
    foreignKeys = [ForeignKey(entity = DeckEntity::class, parentColumns = ["id"], childColumns = ["deckId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("deckId")],
)
data class FlashcardEntity(
    @PrimaryKey val id: String,
    val deckId: String,
    val frontText: String,
    val normalizedFront: String,
    val backText: String,
    val examples: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
)
