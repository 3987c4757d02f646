package dev.melvetix.repika.data.local

import dev.melvetix.repika.domain.Deck
import dev.melvetix.repika.domain.Flashcard
import dev.melvetix.repika.domain.normalizedText
import java.time.Instant
import java.util.UUID

/**
 * Throws IllegalArgumentException if the stored id is not a valid UUID string. The stored
 * normalized name is not carried into the domain model.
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
 * The normalized name is recomputed from name on every write, so the two cannot drift apart.
 * Timestamps keep milliseconds only; 1.9 ms is stored as 1.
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

/**
 * Both id and deckId must parse as UUIDs, or this throws.
 */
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
 * The normalized front text is derived here on every write, which duplicate lookups rely on.
 */
fun Flashcard.toEntity(): FlashcardEntity =
    FlashcardEntity(
        id = id.toString(),
        deckId = deckId.toString(),
        frontText = frontText,
        normalizedFrontText = normalizedText(frontText),
        backText = backText,
        examples = examples,
        createdAt = createdAt.toEpochMilli(),
        updatedAt = updatedAt.toEpochMilli()
    )
