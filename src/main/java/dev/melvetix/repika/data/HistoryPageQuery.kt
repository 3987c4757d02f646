package dev.melvetix.repika.data

import dev.melvetix.repika.domain.progress.HistoryPage
import java.time.LocalDate
import java.time.YearMonth

internal suspend fun StudyProgressQueries.historyPage(
    day: LocalDate?,
    limit: Int,
): HistoryPage {
    // Completions load per month, then are narrowed to the exact day.
    val completedIds = day?.let { completions(YearMonth.from(it)) }
        ?.filter { it.second == day }
        ?.map { it.first }
        ?: emptyList()
    // One extra row beyond limit only signals hasMore; take(limit) keeps it out of sessions.
    val rows = dao.history(limit + 1, day?.toString(), completedIds)
    val visible = rows.take(limit)
    // Decks are fetched in batches of 400 session ids.
    val decksBySession = visible.map { it.id }
        .chunked(400)
        .flatMap { dao.historyDecks(it) }
        .groupBy { it.sessionId }
    return HistoryPage(
        sessions = visible.map { row -> row.toDomain(decksBySession[row.id].orEmpty()) },
        hasMore = rows.size > limit,
    )
}
