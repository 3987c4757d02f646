/*
 * Room queries behind the progress screens, reading study_sessions, session_cards, review_logs,
 * decks and deck_review_states. changes() is the only observable query: Room re-runs it when any
 * of the three study tables is written, so callers can use it as a signal to re-run the suspend
 * reads. history and historySession each build a CTE named selected and append HISTORY_SELECT,
 * which turns those sessions into one summary row each. historyDecks and historicalCards then give
 * per-session detail for the ids those summaries return.
 */
package dev.melvetix.repika.data.local

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// Summary columns for the sessions listed in a CTE named `selected`.
private const val HISTORY_SELECT = """
SELECT s.id,s.startedAt,s.finishedAt,s.zoneId,s.context,s.mode,s.status,s.evaluationMethod,
 GROUP_CONCAT(DISTINCT a.evaluationMethod) AS firstMethods, GROUP_CONCAT(DISTINCT b.evaluationMethod) AS secondMethods,
 COUNT(c.originalCardId) AS participants, COUNT(CASE WHEN a.id IS NOT NULL OR c.attemptsCompleted>0 THEN 1 END) AS evaluatedCards, COUNT(a.id) AS loggedFirstAttempts,
 COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='CORRECT' THEN 1 ELSE 0 END),0) AS firstCorrect,
 COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='INCORRECT' THEN 1 ELSE 0 END),0) AS firstFailed,
 COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='INCORRECT' AND COALESCE(b.result,CASE WHEN c.attemptsCompleted>=2 THEN c.lastResult END)='CORRECT' THEN 1 ELSE 0 END),0) AS recoveries
FROM selected s LEFT JOIN session_cards c ON c.sessionId=s.id
 LEFT JOIN review_logs a ON a.sessionId=c.sessionId AND a.originalCardId=c.originalCardId AND a.attemptNumber=1
 LEFT JOIN review_logs b ON b.sessionId=c.sessionId AND b.originalCardId=c.originalCardId AND b.attemptNumber=2
GROUP BY s.id ORDER BY s.startedAt DESC,s.id DESC
"""

@Dao
interface ProgressDao {
    /**
     * The emitted sum is a change signal, not a figure to display.
     */
    @Query("SELECT (SELECT COUNT(*) FROM study_sessions)+(SELECT COUNT(*) FROM session_cards)+(SELECT COUNT(*) FROM review_logs)")
    fun changes(): Flow<Int>

    /**
     * Returns one row per card whose non-continued attempt was not CORRECT, most recently reviewed
     * first. The inner joins drop cards whose deck has no review state or whose flashcard row is
     * gone; the languages come from the flashcard's deck.
     */
    @Query("SELECT session_cards.originalCardId,session_cards.originalFrontText,session_cards.originalBackText,deck_review_states.nextReviewDate,decks.sourceLanguage,decks.targetLanguage FROM review_logs JOIN session_cards ON session_cards.sessionId=review_logs.sessionId AND session_cards.originalCardId=review_logs.originalCardId JOIN deck_review_states ON deck_review_states.deckId=session_cards.originalDeckId JOIN flashcards ON flashcards.id=session_cards.flashcardId JOIN decks ON decks.id=flashcards.deckId WHERE review_logs.continued=0 AND review_logs.result != 'CORRECT' GROUP BY session_cards.originalCardId ORDER BY MAX(review_logs.reviewedAt) DESC LIMIT :limit")
    suspend fun reinforcement(limit: Int): List<CardProgressRow>

    /**
     * SQLite evaluates result='CORRECT' as 1 or 0, so SUM counts correct logs per attempt number;
     * three first-attempt logs with two CORRECT give attempts=3, correct=2.
     */
    @Query("SELECT attemptNumber,COUNT(*) AS attempts,SUM(result='CORRECT') AS correct FROM review_logs GROUP BY attemptNumber ORDER BY attemptNumber")
    suspend fun attemptTotals(): List<AttemptTotalsRow>

    @Query("SELECT COUNT(*) FROM study_sessions WHERE status='COMPLETED'")
    suspend fun completedSessions(): Long

    @Query("SELECT COUNT(DISTINCT originalCardId) FROM review_logs")
    suspend fun distinctStudiedCards(): Long

    /**
     * The date is compared as text against nextReviewDate, so it must use the same sortable ISO
     * form the migration writes; the scalar subqueries still return one row when every table is
     * empty.
     */
    @Query("SELECT (SELECT COUNT(*) FROM decks) AS decks,(SELECT COUNT(*) FROM flashcards) AS cards,(SELECT COUNT(*) FROM deck_review_states WHERE nextReviewDate<=:date) AS dueDecks")
    suspend fun currentCounts(date: String): CurrentCountsRow

    /**
     * The window is half-open, so a session finishing exactly at until belongs to the next window
     * and is not counted twice.
     */
    @Query("SELECT id,finishedAt,zoneId FROM study_sessions WHERE status='COMPLETED' AND finishedAt>=:from AND finishedAt<:until ORDER BY finishedAt")
    suspend fun completions(from: Long, until: Long): List<CompletionRow>

    /**
     * BETWEEN includes both ends, and days without sessions produce no row, so callers must fill
     * those gaps themselves.
     */
    @Query("SELECT selectionDate AS date,COUNT(*) AS sessions FROM study_sessions WHERE selectionDate BETWEEN :from AND :until GROUP BY selectionDate ORDER BY selectionDate")
    suspend fun activity(from: String, until: String): List<ActivityRow>

    /**
     * LIMIT applies inside the CTE, before the card and log joins, so it counts sessions rather
     * than joined rows; a null day skips the date filter, and an empty completedIds list yields
     * nothing.
     */
    @Query("WITH selected AS (SELECT * FROM study_sessions WHERE id IN (:completedIds) AND (:day IS NULL OR selectionDate=:day) ORDER BY startedAt DESC,id DESC LIMIT :limit)" + HISTORY_SELECT)
    suspend fun history(limit: Int, day: String?, completedIds: List<String>): List<HistoryRow>

    /**
     * Returns null when no session has this id, because grouping an empty selected set produces no
     * row.
     */
    @Query("WITH selected AS (SELECT * FROM study_sessions WHERE id=:id)" + HISTORY_SELECT)
    suspend fun historySession(id: String): HistoryRow?

    @Query("SELECT DISTINCT sessionId,originalDeckId AS deckId FROM session_cards WHERE sessionId IN (:sessionIds)")
    suspend fun historyDecks(sessionIds: List<String>): List<HistoryDeckRow>

    /**
     * finalResult prefers the highest-numbered logged attempt (the latest reviewedAt breaks ties),
     * then lastResult, then firstResult; cards with no completed attempts and no logs are left
     * out, and rowid keeps insertion order.
     */
    @Query("SELECT session_cards.originalCardId,session_cards.originalFrontText front,session_cards.originalBackText back,session_cards.originalDeckId deckId,COALESCE((SELECT r.result FROM review_logs r WHERE r.sessionId=session_cards.sessionId AND r.originalCardId=session_cards.originalCardId ORDER BY r.attemptNumber DESC,r.reviewedAt DESC LIMIT 1),session_cards.lastResult,session_cards.firstResult) finalResult FROM session_cards WHERE sessionId=:id AND (attemptsCompleted>0 OR EXISTS(SELECT 1 FROM review_logs r WHERE r.sessionId=session_cards.sessionId AND r.originalCardId=session_cards.originalCardId)) ORDER BY rowid LIMIT :limit")
    suspend fun historicalCards(id: String, limit: Int): List<HistoricalCardRow>
}
