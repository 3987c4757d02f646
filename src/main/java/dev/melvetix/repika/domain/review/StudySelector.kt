/*
 * Chooses up to limit card ids for a session from candidate cards and their exposure history.
 * Scheduled mode keeps only cards due by the reference date, while free mode keeps every candidate
 * and ranks them purely by fairness. The result is shorter than limit when too few cards qualify.
 */
package dev.melvetix.repika.domain.review

import java.time.Instant
import java.time.LocalDate
import java.util.UUID

object StudySelector {
    fun select(
        candidates: List<SelectionCandidate>,
        history: List<SelectionHistory>,
        referenceDate: LocalDate,
        limit: Int,
        free: Boolean = false,
    ): List<UUID> {
        require(limit == 10 || limit == 20 || limit == 30)
        // associateBy keeps the last entry per card, so a duplicated card id resolves to its
        // record with the most scheduled evaluations.
        val exposure = history
            .sortedWith(
                compareBy<SelectionHistory> { it.scheduledEvaluations }
                    .thenBy { it.evaluations }
                    .thenBy { it.lastScheduledAt }
                    .thenBy { it.lastEvaluatedAt },
            )
            .associateBy { it.cardId }
        // Sorting by id before distinctBy makes each duplicate id keep its earliest-due, then
        // hardest, then oldest copy.
        val eligible = candidates
            .filter { free || !it.dueOn.isAfter(referenceDate) }
            .sortedWith(
                compareBy<SelectionCandidate> { it.id.toString() }
                    .thenBy { it.dueOn }
                    .thenByDescending { it.difficulty }
                    .thenBy { it.createdAt },
            )
            .distinctBy { it.id }

        fun count(candidate: SelectionCandidate): Long =
            exposure[candidate.id]?.let { if (free) it.evaluations else it.scheduledEvaluations } ?: 0L
        fun last(candidate: SelectionCandidate): Instant? =
            exposure[candidate.id]?.let { if (free) it.lastEvaluatedAt else it.lastScheduledAt }
        // Unseen cards count 0, and a null last time orders before any instant, so never-shown
        // cards lead.
        val fairness = compareBy<SelectionCandidate> { count(it) }
            .thenBy { last(it) }
            .thenBy { if (free) LocalDate.MIN else it.dueOn }
            .thenBy { it.createdAt }
            .thenBy { it.id.toString() }

        if (free) return eligible.sortedWith(fairness).take(limit).map { it.id }
        // Half of the slots go to the hardest cards, the rest are filled by least recent exposure.
        val urgency = compareByDescending<SelectionCandidate> { it.difficulty }
            .thenBy { it.dueOn }
            .then(fairness)
        // With limit 20, up to 10 ids come from urgency, and the fill then asks for 20 minus
        // however many were taken.
        val mandatory = eligible.sortedWith(urgency).take(limit / 2).map { it.id }.toMutableList()
        val selected = mandatory.toHashSet()
        mandatory += eligible.filterNot { it.id in selected }.sortedWith(fairness).take(limit - mandatory.size).map { it.id }
        return mandatory
    }
}
