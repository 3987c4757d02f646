/*
 * Holds the deck and flashcard models, the input forms that check themselves before saving, and
 * the exceptions that carry the Spanish messages shown to users. It also normalizes text for
 * comparisons. Each `validate()` call throws a `CollectionValidation` at the first rule that
 * fails.
 */
package dev.melvetix.repika.domain

import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import java.util.UUID

fun normalizedText(text: String): String = Normalizer
    .normalize(text, Normalizer.Form.NFC)
    .replace(Regex("[\\s\\p{Z}]+"), " ")
    .trim()
    .lowercase(Locale.ROOT)

/**
 * Both top-level functions would compile to a static `normalizedText(String)` on the same file
 * class, so the JVM name must differ.
 */
@JvmName("normalizedTextOf")
fun String.normalizedText(): String = normalizedText(this)

data class Deck(
    val id: UUID,
    val name: String,
    val description: String?,
    val sourceLanguage: String?,
    val targetLanguage: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
)

data class Flashcard(
    val id: UUID,
    val deckId: UUID,
    val frontText: String,
    val backText: String,
    val examples: List<String>,
    val createdAt: Instant,
    val updatedAt: Instant,
)

data class DeckSummary(val deck: Deck, val cardCount: Int)

data class DeckInput(
    val name: String = "",
    val description: String = "",
    val sourceLanguage: String = "",
    val targetLanguage: String = "",
) {
    fun validate() {
        // Only a blank name is rejected. Description and languages may stay empty.
        if (name.isBlank()) throw CollectionValidation("Escribe un nombre para el mazo.")
    }
}

data class CardInput(
    val deckId: UUID? = null,
    val frontText: String = "",
    val backText: String = "",
    val examples: List<String> = emptyList(),
) {
    fun validate() {
        // The checks run in this order, so a form missing everything reports the deck first.
        if (deckId == null) throw CollectionValidation("Selecciona un mazo válido para guardar.")
        if (frontText.isBlank()) throw CollectionValidation("Falta la palabra o expresión.")
        if (backText.isBlank()) throw CollectionValidation("Falta el significado.")
    }
}

class CollectionValidation(message: String) : Exception(message)

/**
 * The message uses "tarjeta" only when the count is exactly 1, and "tarjetas" for every other
 * value, including 0.
 */
class DeckCountChanged(val count: Int) :
    Exception("El mazo ahora tiene $count ${if (count == 1) "tarjeta" else "tarjetas"}. Revisa la cantidad antes de eliminarlo.")

class DuplicateDeckName : Exception("Ya existe un mazo con ese nombre.")

class MissingCollectionItem : Exception("Este elemento ya no está disponible.")

/**
 * Carries the cards judged to match, so the caller can show them.
 */
class ProbableDuplicate(val matches: List<Flashcard>) : Exception("Posible tarjeta duplicada.")
