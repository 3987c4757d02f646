/*
 * Runs study sessions over Room, and each public write runs inside one database transaction that
 * reads session, card and question rows through the DAO. start picks the cards, either from the
 * day's prepared session or from a fresh StudySelector pick, and stores them as session cards. For
 * multiple choice it also stores one question per card. Each answer, reveal or continue must carry
 * the AttemptToken of the attempt current() reports, so a repeated or out-of-date call throws
 * StudyProblem. After every recorded attempt or continued feedback, completeIfDone closes the
 * session as COMPLETED once no card is unfinished and no feedback is pending. start refuses while
 * the DAO reports an open session.
 */
package dev.melvetix.repika.data

import androidx.room.withTransaction
import dev.melvetix.repika.data.local.DeckReviewEntity
import dev.melvetix.repika.data.local.FlashcardEntity
import dev.melvetix.repika.data.local.QuestionCodec
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.ReviewLogEntity
import dev.melvetix.repika.data.local.SessionCardEntity
import dev.melvetix.repika.data.local.StudyDao
import dev.melvetix.repika.data.local.StudyQuestionEntity
import dev.melvetix.repika.data.local.StudySessionEntity
import dev.melvetix.repika.data.local.toDomain
import dev.melvetix.repika.data.local.toEntity
import dev.melvetix.repika.data.local.toPresentation
import dev.melvetix.repika.domain.review.AttemptToken
import dev.melvetix.repika.domain.review.CardAttempts
import dev.melvetix.repika.domain.review.ChoiceCandidate
import dev.melvetix.repika.domain.review.ChoiceGenerator
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewEngine
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SelectionCandidate
import dev.melvetix.repika.domain.review.SelectionHistory
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyCard
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.domain.review.StudyOverview
import dev.melvetix.repika.domain.review.StudyProblem
import dev.melvetix.repika.domain.review.StudySelector
import dev.melvetix.repika.domain.review.StudySnapshot
import dev.melvetix.repika.domain.review.StudySummary
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

/**
 * The study engine. Sessions take StudySelector's pick of the DAO's candidates, answers go through
 * ReviewEngine, and multiple-choice questions come from ChoiceGenerator over the pool stored with
 * the session. Refusals throw StudyProblem, whose message the UI shows. Progress reads are
 * StudyProgressQueries'.
 */
class RoomStudyRepository(
    internal val db: RepikaDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val zone: ZoneId = ZoneId.systemDefault(),
) : StudyRepository, StudyProgressRepository by StudyProgressQueries(db, clock, zone) {
    /**
     * A getter, so each use asks db for its study DAO.
     */
    internal val dao: StudyDao get() = db.studyDao()

    /**
     * The calendar day of the clock's instant in zone. With the default UTC clock and a zone of
     * UTC-5, 03:00 UTC on the 10th is still the 9th.
     */
    internal fun today(): LocalDate = clock.instant().atZone(zone).toLocalDate()

    // The minute ticks are de-duplicated, so the overview restarts only for a new date.
    override fun observeOverview(limit: Int, deckReviewDays: Int): Flow<StudyOverview> =
        observeOverview(flow { DatesFlowBuilder(this@RoomStudyRepository).build(this) }.distinctUntilChanged(), limit, deckReviewDays)

    /**
     * Hands the DAO's change flow for this session's id, as a string, to the two-argument
     * observeSession together with the id.
     */
    override fun observeSession(id: UUID): Flow<StudySnapshot> = observeSession(dao.observeChanges(id.toString()), id)

    /**
     * Opens no transaction of its own; the caller must already be inside one.
     */
    internal suspend fun overviewInsideTransaction(limit: Int, deckReviewDays: Int): StudyOverview =
        OverviewBuilder(this, limit, deckReviewDays).build()

    /** Cards without a review state and decks without a review date get one from their creation day. */
    internal suspend fun initializeInsideTransaction() {
        // The start day comes from the creation time in zone. A card created at 23:30 local time
        // on the 4th starts on the 4th, even where UTC is already on the 5th.
        dao.uninitializedCards().forEach { dao.initialize(ReviewEngine.initialState(UUID.fromString(it.id), day(it.createdAt)).toEntity()) }
        // The last review is null and the next review is the creation day, so a new deck counts as
        // overdue from the day it was made.
        dao.uninitializedDecks().forEach { dao.initializeDeck(DeckReviewEntity(it.id, null, day(it.createdAt).toString())) }
    }

    /**
     * The day's smart review: a PREPARED scheduled session over the most overdue deck with due
     * cards. It is kept while its date, limit, review days, overdue deck and due cards still hold,
     * otherwise replaced; null when no overdue deck has due cards.
     */
    internal suspend fun prepareDailyInsideTransaction(limit: Int, deckReviewDays: Int, today: LocalDate): StudySessionEntity? {
        // ISO date strings compare like the dates themselves, so a next date of the 9th passes
        // when today is the 10th. Sorting by that date puts the most overdue deck first.
        val overdue = dao.deckReviews().filter { it.nextReviewDate <= "$today" }.sortedBy { it.nextReviewDate }.map { it.deckId }
        // A stored prepared session is either reused as it is or deleted before a new one is
        // searched for.
        dao.prepared()?.let { prepared ->
            val due = dao.candidates(listOfNotNull(prepared.scopeDeckId), false, false, false, "$today").map { it.id }
            // Reuse needs the same date, limit and review days, the deck still overdue, and every
            // stored card still among that deck's due candidates. Any card that is no longer due
            // voids the session.
            if (prepared.selectionDate == "$today" && prepared.cardLimit == limit && prepared.deckReviewDays == deckReviewDays &&
                prepared.scopeDeckId in overdue && dao.cards(prepared.id).all { it.flashcardId in due }
            ) return prepared
            // The discard happens before the search, so a search that finds nothing leaves no
            // prepared session at all.
            dao.discardPrepared(prepared.id)
        }
        // Tries overdue decks in order and stops at the first with a non-empty pick. If deck A is
        // overdue but has no due cards, the session goes to the next overdue deck B.
        return overdue.firstNotNullOfOrNull { deck ->
            select(listOf(deck), false, false, today, limit).takeIf { it.isNotEmpty() }?.let {
                // Stored as PREPARED with FREQUENT_7, CLASSIC, seed 0 and an empty pool. start
                // later deletes this row and inserts the real session under the same id with the
                // caller's settings.
                insert(
                    StudySessionEntity(
                        "${UUID.randomUUID()}", ReviewMode.SCHEDULED.name, SessionStatus.PREPARED.name, ReviewProfile.FREQUENT_7.name, zone.id,
                        clock.millis(), null, 0, null, EvaluationMethod.CLASSIC.name, "[]", StudyContext.SMART.name, "$today", limit, deckReviewDays, deck, 1,
                    ),
                    it,
                )
            }
        }
    }

    /**
     * Null for an unknown id. Otherwise the counts come from all session cards, and the current
     * card, if any, carries its token and stored question.
     */
    internal suspend fun snapshotInsideTransaction(id: String): StudySnapshot? {
        val session = dao.session(id) ?: return null
        val cards = dao.cards(id)
        // number is the attempt being shown, so the token ties a later call to exactly this card
        // and attempt.
        val card = current(session, cards)?.let { (card, number) ->
            StudyCard(
                AttemptToken(UUID.fromString(id), UUID.fromString(card.originalCardId), number), card.frontText, card.backText,
                card.revealed, card.examples, dao.question(id, card.originalCardId, number)?.toPresentation(),
            )
        }
        // The categories overlap. A card that failed first and then passed counts in studied and
        // neededReinforcement but not in notRemembered, because its lastResult is CORRECT.
        val summary = StudySummary(
            studied = cards.count { it.attemptsCompleted > 0 },
            rememberedFirst = cards.count { it.firstResult == ReviewResult.CORRECT.name },
            neededReinforcement = cards.count { it.firstResult == ReviewResult.INCORRECT.name },
            notRemembered = cards.count { it.lastResult == ReviewResult.INCORRECT.name },
            unevaluated = cards.count { it.attemptsCompleted == 0 },
        )
        // A card owed a retry stays unfinished until that retry is recorded, so it adds to the
        // finished count only once.
        return StudySnapshot(session.toDomain(), cards.count { it.finished }, cards.size, card, summary)
    }

    /**
     * Everything below is one transaction, so a StudyProblem thrown midway also rolls back the
     * initialization and the prepared session's discard.
     */
    override suspend fun start(
        mode: ReviewMode,
        deckIds: Set<UUID>,
        difficultOnly: Boolean,
        profile: ReviewProfile,
        seed: Long,
        evaluationMethod: EvaluationMethod,
        limit: Int,
        context: StudyContext,
        deckReviewDays: Int,
    ): UUID = db.withTransaction {
        // Only one session may be open; the caller must finish or abandon it first.
        if (dao.openSession() != null) throw StudyProblem("Termina o abandona la sesión abierta antes de empezar otra.")
        // Runs before any selection, so new cards and decks have review rows by the time
        // candidates and overdue decks are read.
        initializeInsideTransaction()
        val today = today()
        // A smart scheduled review with no decks chosen takes the day's prepared session, if any.
        val prepared = if (mode == ReviewMode.SCHEDULED && context == StudyContext.SMART && deckIds.isEmpty() && !difficultOnly) {
            // Validates or rebuilds the day's prepared session here, so a stale one from other
            // settings is never used.
            prepareDailyInsideTransaction(limit, deckReviewDays, today)
        } else null
        // Without a prepared session, FREE mode picks among all candidates instead of only due
        // ones, and an empty deckIds means every deck.
        val cards = if (prepared == null) select(deckIds.map(UUID::toString), mode == ReviewMode.FREE, difficultOnly, today, limit) else {
            // Re-reading the cards copies their current texts. getValue cannot miss, because
            // prepareDaily just checked in this transaction that every stored card is still due.
            val fresh = dao.candidates(listOfNotNull(prepared.scopeDeckId), false, false, false, "$today").associateBy { it.id }
            // The prepared row is deleted here, and its id is reused for the ACTIVE session
            // inserted below.
            dao.cards(prepared.id).map { fresh.getValue(it.originalCardId) }.also { dao.discardPrepared(prepared.id) }
        }
        // Also reached when the chosen decks have no due cards.
        if (cards.isEmpty()) throw StudyProblem("No hay tarjetas disponibles para esta sesión.")
        val multipleChoice = evaluationMethod == EvaluationMethod.MULTIPLE_CHOICE
        // The pool is built once and stored on the session as JSON. Later retries, which call ask
        // without a pool, draw from this same set.
        val pool = if (multipleChoice) pool(cards.map { it.id }.toSet(), today) else emptyList()
        // Scope is the prepared deck or the single chosen deck, and null when several or no decks
        // were chosen. completeIfDone moves a deck's date only when scope is set.
        val session = insert(
            StudySessionEntity(
                prepared?.id ?: "${UUID.randomUUID()}", mode.name, SessionStatus.ACTIVE.name, profile.name, zone.id, clock.millis(), null, seed, 1,
                evaluationMethod.name, QuestionCodec.encodePool(pool), context.name, "$today", limit, deckReviewDays,
                prepared?.scopeDeckId ?: deckIds.singleOrNull()?.toString(), null,
            ),
            cards,
        )
        // Each card gets its first-attempt question now from the in-memory pool. A card without
        // enough distractors gets a CLASSIC question instead.
        if (multipleChoice) cards.forEach { ask(session, it.id, 1, pool) }
        UUID.fromString(session.id)
    }

    override suspend fun reveal(token: AttemptToken) {
        db.withTransaction {
            // Going through attempt() means only the card on screen of an ACTIVE session can be
            // revealed. A repeated reveal writes nothing.
            val card = attempt(token).second
            if (!card.revealed) dao.updateCard(card.copy(revealed = true))
        }
    }

    /** A multiple-choice question is answered through choose only, so its result matches the option taken. */
    override suspend fun answer(token: AttemptToken, result: ReviewResult, awaitContinuation: Boolean) {
        db.withTransaction {
            val question = dao.question("${token.sessionId}", "${token.cardId}", token.number)
            // A CLASSIC question, or no question at all, passes; only a stored MULTIPLE_CHOICE
            // question is sent to choose.
            if (question?.evaluationMethod == EvaluationMethod.MULTIPLE_CHOICE.name) throw StudyProblem("Elige una de las opciones.")
            // There is no option, and the caller decides whether the feedback waits for
            // continueQuestion.
            record(token, result, null, awaitContinuation, question)
        }
    }

    /** A null option is "No lo sé" and counts as INCORRECT; the feedback stays until continueQuestion. */
    override suspend fun choose(token: AttemptToken, optionId: UUID?) {
        db.withTransaction {
            // The question must exist, be multiple choice and list the option id. A null option
            // skips the membership test.
            val question = dao.question("${token.sessionId}", "${token.cardId}", token.number)
                ?.takeIf { it.evaluationMethod == EvaluationMethod.MULTIPLE_CHOICE.name }
                ?.takeIf { optionId == null || QuestionCodec.decodeOptions(it.optionsJson).any { option -> option.id == optionId } }
                ?: throw StudyProblem("Esa opción no pertenece a esta pregunta.")
            // The comparison is on strings. A null option becomes "null", which never equals the
            // stored option id, so it is INCORRECT. The feedback always waits here.
            record(token, if ("$optionId" == question.correctOptionId) ReviewResult.CORRECT else ReviewResult.INCORRECT, optionId, true, question)
        }
    }

    override suspend fun continueQuestion(token: AttemptToken) {
        db.withTransaction {
            // While feedback is pending, current() still reports this card and attempt, so the
            // token that answered also continues.
            val (session, card) = attempt(token)
            val question = dao.question(session.id, card.originalCardId, token.number)
                ?.takeIf { it.result != null && !it.continued } ?: throw stale()
            dao.updateQuestion(question.copy(continued = true))
            // Clearing the feedback may be the last thing keeping the session open.
            completeIfDone(session)
        }
    }

    /**
     * A PAUSED session still passes open(), but attempt() refuses it, so answers and reveals fail
     * until resume.
     */
    override suspend fun pause(id: UUID) = setStatus(id, SessionStatus.PAUSED)

    override suspend fun resume(id: UUID) = setStatus(id, SessionStatus.ACTIVE)

    override suspend fun finish(id: UUID, abandon: Boolean) {
        // Either choice clears the session even with cards unfinished, and neither moves a deck's
        // review date.
        db.withTransaction { close(open(id), if (abandon) SessionStatus.ABANDONED else SessionStatus.FINISHED) }
    }

    /**
     * Converts stored epoch milliseconds to a day in the repository's zone.
     */
    private fun day(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Thrown whenever a token no longer matches the attempt on screen.
     */
    private fun stale() = StudyProblem("Esta tarjeta ya no está pendiente.")

    /**
     * Refuses a session that is missing or whose activeSlot is not 1, such as a closed or prepared
     * one.
     */
    private suspend fun open(id: UUID): StudySessionEntity =
        dao.session("$id")?.takeIf { it.activeSlot == 1 } ?: throw StudyProblem("La sesión ya no está abierta.")

    private suspend fun setStatus(id: UUID, status: SessionStatus) {
        // Writes only when the status actually changes.
        db.withTransaction { open(id).let { if (it.status != status.name) dao.updateSession(it.copy(status = status.name)) } }
    }

    /**
     * Sets finishedAt from the clock and clears the active slot, so open() refuses the session
     * from then on.
     */
    private suspend fun close(session: StudySessionEntity, status: SessionStatus) =
        dao.updateSession(session.copy(status = status.name, finishedAt = clock.millis(), activeSlot = null))

    /** StudySelector's pick among the due (or, when free, all) candidates of the decks; no decks means all decks. */
    private suspend fun select(deckIds: List<String>, free: Boolean, difficultOnly: Boolean, today: LocalDate, limit: Int): List<FlashcardEntity> {
        // Keys the due candidates, or all of them when free, by id. An empty deck list switches
        // the DAO to every deck.
        val cards = dao.candidates(deckIds, deckIds.isEmpty(), free, difficultOnly, "$today").associateBy { it.id }
        // Keeps only selection candidates that are also in cards, so StudySelector can never pick
        // a card outside that set.
        val candidates = dao.selectionCandidates(deckIds, deckIds.isEmpty(), difficultOnly).filter { it.id in cards }.map {
            SelectionCandidate(UUID.fromString(it.id), LocalDate.parse(it.nextReviewDate), it.score, Instant.ofEpochMilli(it.createdAt))
        }
        // The exposure history of every card is passed, not just the candidates'.
        val history = dao.exposures().map {
            SelectionHistory(
                UUID.fromString(it.cardId), it.evaluations, it.scheduledEvaluations,
                it.lastEvaluatedAt?.let(Instant::ofEpochMilli), it.lastScheduledAt?.let(Instant::ofEpochMilli),
            )
        }
        // getValue cannot miss, because every candidate was filtered to the keys of cards.
        return StudySelector.select(candidates, history, today, limit, free).map { cards.getValue("$it") }
    }

    private suspend fun insert(session: StudySessionEntity, cards: List<FlashcardEntity>): StudySessionEntity {
        dao.insertSession(session)
        // Each card keeps the selector's index as its starting place in the queue. The session
        // copies front, back and examples, and the snapshot shows those copies.
        dao.insertCards(
            cards.mapIndexed { index, card ->
                SessionCardEntity(
                    session.id, card.id, card.id, index, index.toLong(), card.frontText, card.backText, card.examples,
                    0, null, null, null, false, false, card.deckId,
                )
            },
        )
        return session
    }

    /** Every card of the library; cards with the same front accept each other's backs. */
    private suspend fun pool(inSession: Set<String>, today: LocalDate): List<ChoiceCandidate> {
        // Takes all cards of all decks, free and not difficult-only, so distractors come from the
        // whole library and not just the session.
        val cards = dao.candidates(emptyList(), true, true, false, "$today")
        // One deck lookup per distinct deck; a missing deck gives a null language.
        val languages = cards.map { it.deckId }.distinct().associateWith { db.deckDao().get(it)?.targetLanguage }
        // Cards sharing a normalized front pool their backs. With fronts "gato" and backs "cat"
        // and "tomcat", both cards carry both backs as accepted answers.
        val answers = cards.groupBy({ it.normalizedFront }, { it.backText })
        return cards.map {
            // The last argument marks the cards that are in this session.
            ChoiceCandidate(
                UUID.fromString(it.id), UUID.fromString(it.deckId), it.backText, languages[it.deckId],
                answers.getValue(it.normalizedFront).toSet(), it.id in inSession,
            )
        }
    }

    /** Stores the question of one attempt; without two distractors the attempt is a classic card. */
    private suspend fun ask(session: StudySessionEntity, cardId: String, attempt: Int, pool: List<ChoiceCandidate> = QuestionCodec.decodePool(session.choicePoolJson)) {
        // The seed mixes the session seed, the card id's hash and the attempt number. For example,
        // 0 + 31·h + 2 for attempt 2, so the same attempt always gets the same options and a retry
        // gets a new seed. A card missing from the pool gets no choices.
        val choices = pool.firstOrNull { "${it.id}" == cardId }
            ?.let { ChoiceGenerator.generate(it, pool, Random(session.seed + 31L * cardId.hashCode() + attempt)) }
        val method = if (choices == null) EvaluationMethod.CLASSIC else EvaluationMethod.MULTIPLE_CHOICE
        // A CLASSIC row is still stored, with no options and no correct option, so answer finds it
        // and record writes its result.
        dao.insertQuestion(
            StudyQuestionEntity(
                session.id, cardId, attempt, method.name, QuestionCodec.encodeOptions(choices?.options.orEmpty()),
                choices?.correctOptionId?.toString(), null, null, false,
            ),
        )
    }

    /** The card on screen: a multiple-choice answer still showing its feedback, else the first unfinished card in queue order. */
    private suspend fun current(session: StudySessionEntity, cards: List<SessionCardEntity>): Pair<SessionCardEntity, Int>? {
        // Only an open session has a card on screen.
        if (session.activeSlot != 1) return null
        // Without pending feedback, the attempt number is one past the completed attempts, so a
        // card that failed once is shown as attempt 2.
        val pending = dao.pendingFeedback(session.id) ?: return cards.firstOrNull { !it.finished }?.let { it to it.attemptsCompleted + 1 }
        // first throws if the pending question's card is not among the session cards.
        return cards.first { it.originalCardId == pending.originalCardId } to pending.attemptNumber
    }

    /** The ACTIVE session and the card of the token, which must be the attempt on screen. */
    private suspend fun attempt(token: AttemptToken): Pair<StudySessionEntity, SessionCardEntity> {
        // Stricter than open(): PAUSED sessions are refused here.
        val session = dao.session("${token.sessionId}")?.takeIf { it.status == SessionStatus.ACTIVE.name }
            ?: throw StudyProblem("La sesión no está activa.")
        val (card, number) = current(session, dao.cards(session.id)) ?: throw stale()
        // A token for attempt 1 becomes stale once that card is owed its retry, since current()
        // then reports attempt 2.
        if (card.originalCardId != "${token.cardId}" || number != token.number) throw stale()
        return session to card
    }

    /** One attempt: ReviewEngine's decision, its log, the session card and the question; a first failure goes to the back of the queue for its retry. */
    private suspend fun record(token: AttemptToken, result: ReviewResult, optionId: UUID?, awaitContinuation: Boolean, question: StudyQuestionEntity?) {
        val (session, card) = attempt(token)
        // An attempt whose question already has a result is accepted only once.
        if (question?.result != null) throw stale()
        val today = today()
        val attempts = CardAttempts(
            UUID.fromString(card.originalCardId), ReviewMode.valueOf(session.mode), card.attemptsCompleted,
            card.firstResult?.let(ReviewResult::valueOf), card.firstAttemptOn?.let(LocalDate::parse),
        )
        // A session card without a flashcard id or without a stored state skips ReviewEngine. The
        // attempt is then counted by CardAttempts alone, and no schedule changes.
        val state = card.flashcardId?.let { dao.state(it) }?.toDomain()
        val decision = state?.let { ReviewEngine.review(it, attempts, result, today, ReviewProfile.valueOf(session.profile)) }
        // The review state is written only when ReviewEngine changed it.
        if (decision != null && decision.state != state) dao.updateState(decision.state.toEntity())
        val recorded = decision?.attempts ?: attempts.record(result, today)
        // Every attempt gets its own log row. The evaluation method is taken from the question
        // when there is one, so a multiple-choice session's CLASSIC fallback logs as CLASSIC.
        dao.append(
            ReviewLogEntity(
                "${UUID.randomUUID()}", session.id, card.originalCardId, card.flashcardId, session.mode, result.name, token.number,
                clock.millis(), "$today", zone.id, question?.evaluationMethod ?: session.evaluationMethod, optionId?.toString(),
            ),
        )
        // canAttempt means a retry is owed. The card moves one past the highest queue position, so
        // positions 0 to 4 send it to 5, and it stays unfinished.
        val retry = recorded.canAttempt
        dao.updateCard(
            card.copy(
                queuePosition = if (retry) dao.cards(session.id).maxOf { it.queuePosition } + 1 else card.queuePosition,
                attemptsCompleted = recorded.existingAttempts, firstResult = recorded.firstResult?.name,
                firstAttemptOn = recorded.firstAttemptOn?.toString(), lastResult = result.name, revealed = false, finished = !retry,
            ),
        )
        // When awaitContinuation holds, continued stays false, so the feedback stays pending and
        // keeps current() on this card.
        question?.let { dao.updateQuestion(it.copy(selectedOptionId = optionId?.toString(), result = result.name, continued = !awaitContinuation)) }
        // A multiple-choice retry gets a new question for the next attempt number, with the pool
        // decoded from the session.
        if (retry && session.evaluationMethod == EvaluationMethod.MULTIPLE_CHOICE.name) ask(session, card.originalCardId, token.number + 1)
        // Runs after every attempt, so the last answer completes the session unless its feedback
        // is still showing.
        completeIfDone(session)
    }

    /** With every card finished and no feedback showing, the session is COMPLETED; a scheduled one scoped to a deck moves that deck's review date. */
    private suspend fun completeIfDone(session: StudySessionEntity) {
        // Either an unfinished card or feedback still waiting keeps the session open.
        if (dao.cards(session.id).any { !it.finished } || dao.pendingFeedback(session.id) != null) return
        close(session, SessionStatus.COMPLETED)
        val today = today()
        if (session.mode == ReviewMode.SCHEDULED.name) {
            // With deckReviewDays 3 and completion on the 10th, the deck's last review is the 10th
            // and its next is the 13th. FREE sessions and sessions without a scope deck leave deck
            // dates alone.
            session.scopeDeckId?.let { dao.updateDeckReview(DeckReviewEntity(it, "$today", "${today.plusDays(session.deckReviewDays.toLong())}")) }
        }
    }
}
