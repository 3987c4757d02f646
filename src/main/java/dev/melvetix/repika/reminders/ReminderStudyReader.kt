package dev.melvetix.repika.reminders

import androidx.room.withTransaction
import dev.melvetix.repika.data.local.RepikaDatabase
import java.time.Instant
import java.time.ZoneId

/** The study facts of the day in zone, read in one transaction; the database knows nothing of onboarding. */
class ReminderStudyReader(private val db: RepikaDatabase) {
    suspend fun read(now: Instant, zone: ZoneId): ReminderFacts = db.withTransaction {
        val today = now.atZone(zone).toLocalDate()
        val dao = db.studyDao()
        // Same figures as Home's overview: due cards over all decks, overdue decks that have cards.
        val counts = dao.counts("$today")
        val completed = db.progressDao().completions(
            today.atStartOfDay(zone).toInstant().toEpochMilli(),
            today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
        )
        ReminderFacts(
            onboarded = true,
            completedToday = completed.isNotEmpty(),
            recoverableId = dao.openSession()?.id,
            dueCards = counts.sumOf { it.dueCount },
            pendingDecks = dao.deckReviews().count { deck -> deck.nextReviewDate <= "$today" && counts.any { it.deckId == deck.deckId } },
        )
    }
}
