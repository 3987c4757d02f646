/*
 * Builds a three-option multiple-choice question from a card and a pool of candidate cards.
 * Distractors are taken first from the card's own deck, then from same-language decks in the
 * session, then from other same-language decks. A shared set of normalized answers keeps every
 * option distinct from the others and from the accepted answers. All shuffling uses the given
 * `Random`. The result is null when fewer than two distractors can be found.
 */
package dev.melvetix.repika.domain.review

import dev.melvetix.repika.domain.normalizedText
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

object ChoiceGenerator {
    fun generate(
        current: ChoiceCandidate,
        pool: List<ChoiceCandidate>,
        random: Random,
        sessionDeckIds: Set<UUID> = pool.filter(ChoiceCandidate::inSession).map(ChoiceCandidate::deckId).toSet(),
    ): GeneratedChoices? {
        // Without a back text there is no correct option to offer.
        if (current.backText.isBlank()) return null
        // Seeded with every accepted answer, so no distractor reads as another right answer after
        // normalization.
        val forbidden = (current.acceptedAnswers + current.backText).map(::normalizedText).toMutableSet()
        val valid = pool
            .filter { it.id != current.id && it.backText.isNotBlank() && normalizedText(it.backText) !in forbidden }
            .sortedBy { it.id.toString() }
            .distinctBy { it.id }

        val selected = mutableListOf<ChoiceCandidate>()
        // Shuffles each tier, stops at two picks, and keeps a candidate only if its normalized
        // text is new to `forbidden`. This also stops two distractors from sharing a meaning.
        fun take(candidates: List<ChoiceCandidate>) {
            for (candidate in candidates.shuffled(random)) {
                if (selected.size == 2) return
                val normalized = normalizedText(candidate.backText)
                if (forbidden.add(normalized)) selected += candidate
            }
        }

        take(valid.filter { it.deckId == current.deckId })
        val language = current.languageKey()
        val sameLanguage = valid.filter { it.deckId != current.deckId && it.languageKey() == language }
        // A card with no target language never draws distractors from other decks.
        if (selected.size < 2 && language != null) {
            take(sameLanguage.filter { it.deckId in sessionDeckIds })
            take(sameLanguage.filterNot { it.deckId in sessionDeckIds })
        }
        if (selected.size < 2) return null
        val options = listOf(ChoiceOption(current.id, current.backText)) +
            selected.map { ChoiceOption(it.id, it.backText) }
        // Shuffling the options keeps the correct answer from always coming first, and its ID is
        // returned alongside.
        return GeneratedChoices(options.shuffled(random), current.id)
    }

    /**
     * A null, blank or whitespace-only language gives null, so it never matches.
     */
    private fun ChoiceCandidate.languageKey(): String? = targetLanguage?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotEmpty)
}
