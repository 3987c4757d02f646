/*
 * Pure helpers for the progress screen: a filtered, sorted reinforcement list, a clamped activity
 * level and a Spanish status label.
 */
package dev.melvetix.repika.ui.progress

import dev.melvetix.repika.domain.normalizedText
import dev.melvetix.repika.domain.progress.ActivityDay
import dev.melvetix.repika.domain.progress.CardProgress

internal fun reinforcementItems(
    cards: List<CardProgress>,
    query: String,
    order: ReinforcementOrder,
): List<CardProgress> {
    val folded = query.normalizedText()
    // Query and front are compared in normalized form, and every order breaks ties by the id
    // string for stable results.
    return cards
        .filter { folded in it.front.normalizedText() }
        .sortedWith(
            when (order) {
                ReinforcementOrder.DIFFICULTY -> compareByDescending<CardProgress> { it.difficulty }
                ReinforcementOrder.RECENT -> compareByDescending<CardProgress> { it.lastScheduledAt }
                ReinforcementOrder.ALPHABETICAL -> compareBy<CardProgress> { it.front.normalizedText() }
            }.thenBy { it.id.toString() },
        )
}

/**
 * Clamps sessions: 5 gives 3, negatives give 0.
 */
internal fun activityIntensity(day: ActivityDay): Int = day.completedSessions.coerceIn(0, 3)

internal fun reinforcementStatus(card: CardProgress): String =
    buildString {
        append("Necesita refuerzo")
        append(" · ")
        append(
            when {
                // Overdue is checked first, so overdue-and-due reads Vencida.
                card.isOverdue() -> "Vencida"
                card.isDue() -> "Pendiente hoy"
                else -> "Al corriente"
            },
        )
    }
