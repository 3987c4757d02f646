/*
 * Declares the Room queries for study sessions, their participating cards, questions, review logs,
 * per-card and per-deck review state, and deck study counters. Card choice has two paths:
 * candidates filters a whole deck scope in random order, while selectionCandidates ranks cards
 * with completed-session failures by the minutes already spent on them. Reservation checks mark
 * cards held by SCHEDULED sessions. Review state rows are created lazily: the uninitialized
 * queries find decks and cards without a row, and initialize or initializeDeck inserts one. Dates
 * are passed and compared as text, so the bound date must use the same format as the stored
 * columns.
 */
package dev.melvetix.repika.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StudyDao {
    /**
     * Returns cards in the scope that are due, or difficult when difficultOnly is set; free skips
     * both checks. Cards in any SCHEDULED session are left out. The last clause holds back a card
     * whose last scheduled appearance is on or after date, unless free is set or, outside
     * difficult mode, its nextReviewDate is strictly before date. For example, a card due on date
     * that also appeared on date is held back, but one due the day before is kept. With allDecks
     * false, only deckIds count, so an empty list matches no card.
     */
    @Transaction
    @Query(
        """
        SELECT card.* FROM card
        WHERE (:allDecks = 1 OR card.deckId IN (:deckIds))
          AND (:free = 1 OR ((:difficultOnly = 1 AND (card.needsReinforcement = 1 OR card.difficultyScore >= 3)) OR (:difficultOnly = 0 AND card.nextReviewDate <= :date)))
          AND NOT EXISTS (
            SELECT 1 FROM session_card participant
            JOIN session ON session.id = participant.sessionId
            WHERE participant.cardId = card.id AND session.status = 'SCHEDULED'
          )
          AND NOT EXISTS (
            SELECT 1 FROM session
            WHERE session.status = 'SCHEDULED'
            AND session.selectionDate IS NOT NULL
            AND :date > session.selectionDate
            AND EXISTS (
              SELECT 1 FROM session_card participant
              WHERE participant.sessionId = session.id AND participant.cardId = card.id
              AND participant.scheduledOutcome = 'FAILURE'
            )
          )
          AND (
              :free = 1
              OR (:difficultOnly = 0 AND card.nextReviewDate < :date)
              OR card.lastAppearedInScheduledSessionDate IS NULL
              OR card.lastAppearedInScheduledSessionDate < :date
          )
        ORDER BY RANDOM()
        """,
    )
    suspend fun candidates(deckIds: List<String>, allDecks: Boolean, free: Boolean, difficultOnly: Boolean, date: String): List<FlashcardEntity>

    /**
     * Lists SCHEDULED sessions whose selectionDate is strictly before date, oldest first; id
     * breaks ties so the order is stable. These are the same sessions whose FAILURE participants
     * the second NOT EXISTS in candidates checks.
     */
    @Query(
        """
        SELECT session.id FROM session
        WHERE session.status = 'SCHEDULED'
          AND session.selectionDate IS NOT NULL
          AND :date > session.selectionDate
        ORDER BY session.selectionDate, session.id
        """,
    )
    suspend fun exhaustedScheduledFailuresOn(date: String): List<String>

    /**
     * Only cards with at least one FAILURE outcome in a COMPLETED session appear, because the
     * joins are inner joins. Rows are ordered by least total participation minutes, then
     * nextReviewDate, createdOn and id, so ties resolve the same way on every call. Here
     * difficultOnly tests only needsReinforcement, not difficultyScore as candidates does.
     */
    @Query("SELECT card.id AS cardId, card.deckId AS deckId, SUM(session_card.participationMinutes) AS minutes FROM card JOIN session_card ON session_card.cardId = card.id JOIN session ON session.id = session_card.sessionId WHERE (:allDecks = 1 OR card.deckId IN (:deckIds)) AND (:difficultOnly = 0 OR card.needsReinforcement = 1) AND session.status = 'COMPLETED' AND session_card.scheduledOutcome = 'FAILURE' GROUP BY card.id ORDER BY minutes, card.nextReviewDate, card.createdOn, card.id")
    suspend fun selectionCandidates(deckIds: List<String>, allDecks: Boolean, difficultOnly: Boolean): List<SelectionRow>

    /**
     * EXISTS yields 1 when the card has a FAILURE outcome in any SCHEDULED session and 0
     * otherwise.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM session_card JOIN session ON session.id = session_card.sessionId WHERE session_card.cardId = :id AND session_card.scheduledOutcome = 'FAILURE' AND session.status = 'SCHEDULED')")
    suspend fun reservations(id: String): Int

    @Insert
    suspend fun insertSession(session: StudySessionEntity)

    @Update
    suspend fun updateSession(session: StudySessionEntity)

    /**
     * Deletes by id alone and does not check status, so callers must pass the id of a PREPARED
     * session.
     */
    @Query("DELETE FROM session WHERE id = :id")
    suspend fun discardPrepared(id: String)

    /**
     * LIMIT 1 returns the first matching row, or null when no session is PREPARED.
     */
    @Query("SELECT * FROM session WHERE status = 'PREPARED' LIMIT 1")
    suspend fun prepared(): StudySessionEntity?

    @Query("SELECT * FROM session WHERE status = 'SCHEDULED' OR status = 'IN_PROGRESS' ORDER BY startedAt DESC LIMIT 1")
    suspend fun openSession(): StudySessionEntity?

    @Query("SELECT * FROM session WHERE status = 'SCHEDULED' OR status = 'IN_PROGRESS' ORDER BY startedAt DESC LIMIT 1")
    fun observeOpenSession(): Flow<StudySessionEntity?>

    /**
     * Covers sessions of any status; id DESC picks one row when two share startedAt.
     */
    @Query("SELECT * FROM session ORDER BY startedAt DESC, id DESC LIMIT 1")
    suspend fun latestResult(): StudySessionEntity?

    @Query("SELECT * FROM session ORDER BY startedAt DESC, id DESC LIMIT 1")
    fun observeLatestResult(): Flow<StudySessionEntity?>

    /**
     * Returns null for an unknown id.
     */
    @Query("SELECT * FROM session WHERE id = :id")
    suspend fun session(id: String): StudySessionEntity?

    @Query("SELECT * FROM session WHERE id = :id")
    fun observeSession(id: String): Flow<StudySessionEntity?>

    // Emits again whenever the participants of the session change
    @Query("SELECT COUNT(*) FROM session_card WHERE sessionId = :id")
    fun observeChanges(id: String): Flow<Int>

    /**
     * Uses Room's default ABORT strategy, so a duplicate participant makes the insert fail.
     */
    @Insert
    suspend fun insertCards(cards: List<SessionCardEntity>)

    /**
     * Returns participants in presentation order, the order the session shows them.
     */
    @Query("SELECT * FROM session_card WHERE sessionId = :sessionId ORDER BY presentationOrder")
    suspend fun cards(sessionId: String): List<SessionCardEntity>

    /**
     * Emits the ordered participant list again whenever the table changes.
     */
    @Query("SELECT * FROM session_card WHERE sessionId = :sessionId ORDER BY presentationOrder")
    fun observeCards(sessionId: String): Flow<List<SessionCardEntity>>

    /**
     * Returns null when the card does not take part in the session.
     */
    @Query("SELECT * FROM session_card WHERE sessionId = :sessionId AND cardId = :cardId")
    suspend fun card(sessionId: String, cardId: String): SessionCardEntity?

    @Update
    suspend fun updateCard(card: SessionCardEntity)

    @Query("DELETE FROM session_card WHERE sessionId = :sessionId AND cardId = :cardId")
    suspend fun removeParticipant(sessionId: String, cardId: String)

    /**
     * Returns the SQLite rowid of the new question.
     */
    @Insert
    suspend fun insertQuestion(question: StudyQuestionEntity): Long

    /**
     * Looks up one question by session, card and attempt number.
     */
    @Query("SELECT * FROM study_question WHERE sessionId = :sessionId AND flashcardId = :cardId AND attemptNumber = :attempt")
    suspend fun question(sessionId: String, cardId: String, attempt: Int): StudyQuestionEntity?

    @Update
    suspend fun updateQuestion(question: StudyQuestionEntity)

    /**
     * Returns the earliest unrated question, or null once every question in the session has a
     * rating.
     */
    @Query("SELECT * FROM study_question WHERE sessionId = :sessionId AND feedbackRatingCode IS NULL ORDER BY presentationOrder LIMIT 1")
    suspend fun pendingFeedback(sessionId: String): StudyQuestionEntity?

    @Query("SELECT * FROM review_log WHERE sessionId = :sessionId AND flashcardId = :cardId AND attemptNumber = :attempt LIMIT 1")
    suspend fun answer(sessionId: String, cardId: String, attempt: Int): ReviewLogEntity?

    @Query("SELECT COUNT(*) FROM session WHERE status = 'COMPLETED'")
    suspend fun completedSessionCount(): Int

    // Emits again whenever decks or cards change
    @Query("SELECT (SELECT COUNT(*) FROM deck) + (SELECT COUNT(*) FROM card)")
    fun observeLibraryChanges(): Flow<Int>

    /**
     * Uses ABORT on conflict, so a duplicate log row throws.
     */
    @Insert
    suspend fun append(log: ReviewLogEntity)

    /**
     * Returns a session's logs in presentation order.
     */
    @Query("SELECT * FROM review_log WHERE sessionId = :sessionId ORDER BY presentationOrder")
    suspend fun logs(sessionId: String): List<ReviewLogEntity>

    /**
     * Returns the new rowid; a second state for the same card fails under ABORT.
     */
    @Insert
    suspend fun initialize(state: ReviewStateEntity): Long

    /**
     * Finds decks that still lack a deck_review row, for initializeDeck to fill.
     */
    @Query("SELECT * FROM deck WHERE id NOT IN (SELECT deckId FROM deck_review)")
    suspend fun uninitializedDecks(): List<DeckEntity>

    @Insert
    suspend fun initializeDeck(state: DeckReviewEntity): Long

    /**
     * Finds cards that still lack a review_state row, for initialize to fill.
     */
    @Query("SELECT * FROM card WHERE id NOT IN (SELECT flashcardId FROM review_state)")
    suspend fun uninitializedCards(): List<FlashcardEntity>

    /**
     * Returns null when the card has no review state yet.
     */
    @Query("SELECT * FROM review_state WHERE flashcardId = :id")
    suspend fun state(id: String): ReviewStateEntity?

    @Update
    suspend fun updateState(state: ReviewStateEntity)

    /**
     * Loads every deck review row.
     */
    @Query("SELECT * FROM deck_review")
    suspend fun deckReviews(): List<DeckReviewEntity>

    /**
     * Returns null when the deck has no review row.
     */
    @Query("SELECT * FROM deck_review WHERE deckId = :id")
    suspend fun deckReview(id: String): DeckReviewEntity?

    @Update
    suspend fun updateDeckReview(state: DeckReviewEntity)

    /**
     * For each deck, due means its own nextReviewDate has been reached and it never appeared in a
     * scheduled session. ready means at least one of its cards meets the same test. reviewed
     * counts cards that have a nextReviewDate, and total counts all its cards. date stays fixed
     * for the life of the Flow, so a new date needs a new call.
     */
    @Query(
        """
        SELECT deck.id, deck.nextReviewDate IS NOT NULL AND deck.nextReviewDate <= :date AND deck.lastAppearedInScheduledSessionDate IS NULL AS due,
            EXISTS(SELECT 1 FROM card WHERE card.deckId = deck.id AND card.nextReviewDate IS NOT NULL AND card.nextReviewDate <= :date AND card.lastAppearedInScheduledSessionDate IS NULL) AS ready,
            (SELECT COUNT(*) FROM card WHERE card.deckId = deck.id AND card.nextReviewDate IS NOT NULL) AS reviewed,
            (SELECT COUNT(*) FROM card WHERE card.deckId = deck.id) AS total
        FROM deck
        """,
    )
    fun observeCounts(date: String): Flow<List<DeckStudyCounts>>

    /**
     * Gives a one-shot read whose SQL must stay identical to observeCounts so both report the same
     * numbers.
     */
    @Query(
        """
        SELECT deck.id, deck.nextReviewDate IS NOT NULL AND deck.nextReviewDate <= :date AND deck.lastAppearedInScheduledSessionDate IS NULL AS due,
            EXISTS(SELECT 1 FROM card WHERE card.deckId = deck.id AND card.nextReviewDate IS NOT NULL AND card.nextReviewDate <= :date AND card.lastAppearedInScheduledSessionDate IS NULL) AS ready,
            (SELECT COUNT(*) FROM card WHERE card.deckId = deck.id AND card.nextReviewDate IS NOT NULL) AS reviewed,
            (SELECT COUNT(*) FROM card WHERE card.deckId = deck.id) AS total
        FROM deck
        """,
    )
    suspend fun counts(date: String): List<DeckStudyCounts>

    /**
     * Returns one row per participation in COMPLETED or SCHEDULED sessions, carrying the session's
     * mode; rows from sessions in other states are left out.
     */
    @Query(
        """
        SELECT session_card.cardId, session.mode, session_card.presentationOrder, session_card.scheduledOutcome, session_card.participationMinutes FROM session_card
        JOIN session ON session.id = session_card.sessionId
        WHERE (session.status = 'COMPLETED' OR session.status = 'SCHEDULED')
        """,
    )
    suspend fun exposures(): List<ExposureRow>

    /**
     * Counts participations rather than distinct cards, so a card held by two SCHEDULED sessions
     * counts twice.
     */
    @Query(
        """
        SELECT COUNT(*) FROM session_card
        JOIN session ON session.id = session_card.sessionId
        JOIN card ON card.id = session_card.cardId
        WHERE session.status = 'SCHEDULED'
          AND card.deckId = :id
        """,
    )
    suspend fun deckReservations(id: String): Int
}
