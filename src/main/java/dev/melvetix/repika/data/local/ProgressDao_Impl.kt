/*
 * Runs read-only statistics queries for study progress against a RoomDatabase and maps each result
 * row into a small row class. Each suspend method builds its SQL, hands a block to
 * performSuspending, binds arguments by 1-based position, steps the SQLiteStatement, and closes
 * the statement in a finally block even when reading throws. changes() instead returns a Flow from
 * createFlow that reruns a cheap query whenever one of six tables is invalidated, so callers can
 * collect it as a signal to rerun the other methods. history and historyDecks expand list
 * parameters into placeholders at call time, so their SQL text and argument positions depend on
 * list size. The only shared state is the database and one ExampleConverters instance used by
 * historicalCards and reinforcement.
 */
package dev.melvetix.repika.data.local

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class ProgressDao_Impl : ProgressDao {
  /**
   * Every query in this class runs against this database, set once in the constructor.
   */
  private val __db: RoomDatabase

  /**
   * Turns the stored examples text into a List<String>; historicalCards and reinforcement share
   * this single instance.
   */
  private val __exampleConverters: ExampleConverters = ExampleConverters()

  public constructor(__db: RoomDatabase) {
    this.__db = __db
  }

  /**
   * The six EXISTS terms each give 0 or 1, so the sum counts how many of the tables hold at least
   * one row, from 0 to 6; with only decks and flashcards filled it yields 2. Callers should rely
   * on the Flow re-emitting rather than on the number itself.
   */
  public override fun changes(): Flow<Int> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM study_sessions)+EXISTS(SELECT 1 FROM session_cards)+EXISTS(SELECT 1 FROM review_logs)+EXISTS(SELECT 1 FROM review_states)+EXISTS(SELECT 1 FROM flashcards)+EXISTS(SELECT 1 FROM decks)"
    // createFlow reruns the block when Room invalidates any table named here, so a table read by
    // the other queries but left out of this list would not trigger a new emission.
    return createFlow(__db, false, arrayOf("study_sessions"
        , "session_cards", "review_logs", "review_states", "flashcards", "decks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query without GROUP BY always yields one row, so the 0 fallback is only a
        // guard.
        if (_stmt.step()) {
          val _tmp: Int
          val _tmp_1: Int
          // Narrowing to Int cannot lose data here because the sum is at most 6.
          _tmp_1 = _stmt.getLong(0).toInt()
          _tmp = _tmp_1
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts study_sessions rows whose status is exactly 'COMPLETED'. The flags passed to
   * performSuspending mark the work as read-only and outside a transaction. The query always
   * yields one row, so 0L is only a guard.
   */
  public override suspend fun completedSessions(): Long {
    val _sql: String = "SELECT COUNT(*) FROM study_sessions WHERE status='COMPLETED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts each originalCardId once across all sessions and modes, and only through first
   * attempts. For example, a card first-attempted in three sessions and retried once adds 1, not
   * 4.
   */
  public override suspend fun distinctStudiedCards(): Long {
    val _sql: String =
        "SELECT COUNT(DISTINCT originalCardId) FROM review_logs WHERE attemptNumber=1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one row per review_logs.mode, or an empty list when review_logs is empty. For example,
   * if card X in session S has attempt 1 INCORRECT and attempt 2 CORRECT, X adds 1 to
   * firstAttempts, 1 to firstFailed and 1 to recoveries. The correlated EXISTS counts a correct
   * second attempt as a recovery only when the same session and card failed its first attempt.
   * distinctCards relies on COUNT ignoring the NULL that the CASE yields for attempts other than
   * 1.
   */
  public override suspend fun attemptTotals(): List<AttemptTotalsRow> {
    val _sql: String =
        "SELECT l.mode,\n        SUM(CASE WHEN l.attemptNumber=1 THEN 1 ELSE 0 END) AS firstAttempts,\n        SUM(CASE WHEN l.attemptNumber=1 AND l.result='CORRECT' THEN 1 ELSE 0 END) AS firstCorrect,\n        SUM(CASE WHEN l.attemptNumber=1 AND l.result='INCORRECT' THEN 1 ELSE 0 END) AS firstFailed,\n        SUM(CASE WHEN l.attemptNumber=2 AND l.result='CORRECT' AND EXISTS(SELECT 1 FROM review_logs a\n          WHERE a.sessionId=l.sessionId AND a.originalCardId=l.originalCardId AND a.attemptNumber=1 AND a.result='INCORRECT') THEN 1 ELSE 0 END) AS recoveries,\n        COUNT(DISTINCT CASE WHEN l.attemptNumber=1 THEN l.originalCardId END) AS distinctCards\n        FROM review_logs l GROUP BY l.mode"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These positions follow the order of the SELECT list, so reordering or adding a selected
        // column means renumbering them.
        val _columnIndexOfMode: Int = 0
        val _columnIndexOfFirstAttempts: Int = 1
        val _columnIndexOfFirstCorrect: Int = 2
        val _columnIndexOfFirstFailed: Int = 3
        val _columnIndexOfRecoveries: Int = 4
        val _columnIndexOfDistinctCards: Int = 5
        val _result: MutableList<AttemptTotalsRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: AttemptTotalsRow
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpFirstAttempts: Long
          _tmpFirstAttempts = _stmt.getLong(_columnIndexOfFirstAttempts)
          val _tmpFirstCorrect: Long
          _tmpFirstCorrect = _stmt.getLong(_columnIndexOfFirstCorrect)
          val _tmpFirstFailed: Long
          _tmpFirstFailed = _stmt.getLong(_columnIndexOfFirstFailed)
          val _tmpRecoveries: Long
          _tmpRecoveries = _stmt.getLong(_columnIndexOfRecoveries)
          val _tmpDistinctCards: Long
          _tmpDistinctCards = _stmt.getLong(_columnIndexOfDistinctCards)
          _item =
              AttemptTotalsRow(_tmpMode,_tmpFirstAttempts,_tmpFirstCorrect,_tmpFirstFailed,_tmpRecoveries,_tmpDistinctCards)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The LEFT JOIN keeps flashcards that have no review_states row, and the r.flashcardId IS NULL
   * test counts those as due. For example, with three flashcards, one lacking a state, one whose
   * nextReviewDate is on or before date and one later but flagged needsReinforcement, the result
   * is needsReinforcement 1 and dueCards 2. The comparison with date is on text, so date must use
   * the same format and ordering as the stored nextReviewDate values.
   */
  public override suspend fun currentCounts(date: String): CurrentCountsRow {
    val _sql: String =
        "SELECT COALESCE(SUM(CASE WHEN r.needsReinforcement=1 THEN 1 ELSE 0 END),0) AS needsReinforcement,\n        COALESCE(SUM(CASE WHEN r.flashcardId IS NULL OR r.nextReviewDate<=? THEN 1 ELSE 0 END),0) AS dueCards\n        FROM flashcards f LEFT JOIN review_states r ON r.flashcardId=f.id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder is the date bound on nextReviewDate.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, date)
        // The COALESCE wrappers turn the NULL that SUM gives over zero flashcards into 0, so both
        // reads get a number.
        val _columnIndexOfNeedsReinforcement: Int = 0
        val _columnIndexOfDueCards: Int = 1
        val _result: CurrentCountsRow
        if (_stmt.step()) {
          val _tmpNeedsReinforcement: Long
          _tmpNeedsReinforcement = _stmt.getLong(_columnIndexOfNeedsReinforcement)
          val _tmpDueCards: Long
          _tmpDueCards = _stmt.getLong(_columnIndexOfDueCards)
          _result = CurrentCountsRow(_tmpNeedsReinforcement,_tmpDueCards)
        } else {
          // error throws IllegalStateException. An aggregate without GROUP BY always returns a
          // row, so this branch is not expected to run.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'dev.melvetix.repika.`data`.local.CurrentCountsRow'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects completed sessions whose finishedAt lies in the half-open range from inclusive to
   * until exclusive. With from=1000 and until=2000, a session finished at 2000 is left out and
   * belongs to a window that starts at 2000. The query has no ORDER BY, so row order is not fixed.
   */
  public override suspend fun completions(from: Long, until: Long): List<CompletionRow> {
    val _sql: String =
        "SELECT id,finishedAt,zoneId FROM study_sessions WHERE status='COMPLETED' AND finishedAt>=? AND finishedAt<?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the placeholders: from fills the >= test and until fills the < test.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        val _columnIndexOfId: Int = 0
        val _columnIndexOfFinishedAt: Int = 1
        val _columnIndexOfZoneId: Int = 2
        val _result: MutableList<CompletionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompletionRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpZoneId: String
          // zoneId is read as non-null text and is returned next to the raw finishedAt value.
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          _item = CompletionRow(_tmpId,_tmpFinishedAt,_tmpZoneId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Groups review_logs by the reviewedOn text over the half-open range from inclusive to until
   * exclusive, so from and until must order the same way as the stored reviewedOn strings.
   * cardEvaluations counts distinct session:card pairs on first attempts, while distinctCards
   * counts cards regardless of session. For example, card X first-attempted in sessions S1 and S2
   * on the same day gives cardEvaluations 2 and distinctCards 1. attempts counts every log row,
   * retries included.
   */
  public override suspend fun activity(from: String, until: String): List<ActivityRow> {
    val _sql: String =
        "SELECT reviewedOn,COUNT(DISTINCT CASE WHEN attemptNumber=1 THEN sessionId || ':' || originalCardId END) AS cardEvaluations,\n        COUNT(DISTINCT CASE WHEN attemptNumber=1 THEN originalCardId END) AS distinctCards,COUNT(*) AS attempts,\n        SUM(CASE WHEN attemptNumber=1 AND result='CORRECT' THEN 1 ELSE 0 END) AS firstCorrect,\n        SUM(CASE WHEN attemptNumber=1 THEN 1 ELSE 0 END) AS firstAttempts\n        FROM review_logs WHERE reviewedOn>=? AND reviewedOn<? GROUP BY reviewedOn"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The ':' separator keeps pairs such as session "ab" with card "c" apart from session "a"
        // with card "bc".
        _stmt.bindText(_argIndex, from)
        _argIndex = 2
        _stmt.bindText(_argIndex, until)
        val _columnIndexOfReviewedOn: Int = 0
        val _columnIndexOfCardEvaluations: Int = 1
        val _columnIndexOfDistinctCards: Int = 2
        val _columnIndexOfAttempts: Int = 3
        val _columnIndexOfFirstCorrect: Int = 4
        val _columnIndexOfFirstAttempts: Int = 5
        // Only days that have at least one log in range produce a row, and there is no ORDER BY,
        // so callers must handle gaps and ordering themselves.
        val _result: MutableList<ActivityRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivityRow
          val _tmpReviewedOn: String
          _tmpReviewedOn = _stmt.getText(_columnIndexOfReviewedOn)
          val _tmpCardEvaluations: Long
          _tmpCardEvaluations = _stmt.getLong(_columnIndexOfCardEvaluations)
          val _tmpDistinctCards: Long
          _tmpDistinctCards = _stmt.getLong(_columnIndexOfDistinctCards)
          val _tmpAttempts: Long
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts)
          val _tmpFirstCorrect: Long
          _tmpFirstCorrect = _stmt.getLong(_columnIndexOfFirstCorrect)
          val _tmpFirstAttempts: Long
          _tmpFirstAttempts = _stmt.getLong(_columnIndexOfFirstAttempts)
          _item =
              ActivityRow(_tmpReviewedOn,_tmpCardEvaluations,_tmpDistinctCards,_tmpAttempts,_tmpFirstCorrect,_tmpFirstAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built at call time because completedIds becomes one placeholder per element. The
   * selected CTE keeps sessions not in status 'PREPARED'. When day is null, every such session
   * passes. Otherwise a session passes only if its id is in completedIds or it has a review log
   * with reviewedOn equal to day. LIMIT is applied inside the CTE, on sessions ordered newest
   * first, before the card and log joins multiply rows. The outer query then folds the joins back
   * into one row per session.
   */
  public override suspend fun history(
    limit: Int,
    day: String?,
    completedIds: List<String>,
  ): List<HistoryRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // This first placeholder takes the value of day.
    _stringBuilder.append("WITH selected AS (SELECT * FROM study_sessions s WHERE status!='PREPARED'\n        AND (? IS NULL OR s.id IN (")
    val _inputSize: Int = completedIds.size
    // appendPlaceholders writes one comma-separated ? per id. With an empty completedIds the list
    // is empty, SQLite treats IN () as false, and for a non-null day only the review-log test can
    // select a session.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") OR EXISTS(SELECT 1 FROM review_logs l WHERE l.sessionId=s.id AND l.reviewedOn=")
    // This placeholder sits at position 2 plus the number of ids and takes day again.
    _stringBuilder.append("?")
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY startedAt DESC,id DESC LIMIT ")
    // The LIMIT placeholder comes last, at position 3 plus the number of ids.
    _stringBuilder.append("?")
    _stringBuilder.append(") ")
    _stringBuilder.append("\n")
    _stringBuilder.append("SELECT s.id,s.startedAt,s.finishedAt,s.zoneId,s.context,s.mode,s.status,s.evaluationMethod,")
    _stringBuilder.append("\n")
    // GROUP_CONCAT(DISTINCT ...) joins the distinct evaluation methods seen on first and second
    // attempt logs. It yields NULL when the session has no such logs.
    _stringBuilder.append(" GROUP_CONCAT(DISTINCT a.evaluationMethod) AS firstMethods, GROUP_CONCAT(DISTINCT b.evaluationMethod) AS secondMethods,")
    _stringBuilder.append("\n")
    // participants counts session_cards rows. evaluatedCards counts cards that have a
    // first-attempt log or attemptsCompleted above 0. loggedFirstAttempts counts only the cards
    // with a first-attempt log row.
    _stringBuilder.append(" COUNT(c.originalCardId) AS participants, COUNT(CASE WHEN a.id IS NOT NULL OR c.attemptsCompleted>0 THEN 1 END) AS evaluatedCards, COUNT(a.id) AS loggedFirstAttempts,")
    _stringBuilder.append("\n")
    // A result from the first-attempt log takes precedence, and session_cards.firstResult fills in
    // when no log row exists.
    _stringBuilder.append(" COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='CORRECT' THEN 1 ELSE 0 END),0) AS firstCorrect,")
    _stringBuilder.append("\n")
    _stringBuilder.append(" COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='INCORRECT' THEN 1 ELSE 0 END),0) AS firstFailed,")
    _stringBuilder.append("\n")
    // A recovery is a first result of INCORRECT followed by a second result of CORRECT. The second
    // result comes from log b, or else from lastResult, but only when attemptsCompleted is at
    // least 2. For example, with no logs, firstResult INCORRECT, attemptsCompleted 2 and
    // lastResult CORRECT, the card adds 1.
    _stringBuilder.append(" COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='INCORRECT' AND COALESCE(b.result,CASE WHEN c.attemptsCompleted>=2 THEN c.lastResult END)='CORRECT' THEN 1 ELSE 0 END),0) AS recoveries")
    _stringBuilder.append("\n")
    // The LEFT JOIN keeps sessions without cards. Such a session returns participants 0, null
    // method lists, and sums that COALESCE turns into 0.
    _stringBuilder.append("FROM selected s LEFT JOIN session_cards c ON c.sessionId=s.id")
    _stringBuilder.append("\n")
    // Logs are matched by session, card and attempt number. The counts assume at most one log per
    // combination, since each extra match adds another joined row.
    _stringBuilder.append(" LEFT JOIN review_logs a ON a.sessionId=c.sessionId AND a.originalCardId=c.originalCardId AND a.attemptNumber=1")
    _stringBuilder.append("\n")
    _stringBuilder.append(" LEFT JOIN review_logs b ON b.sessionId=c.sessionId AND b.originalCardId=c.originalCardId AND b.attemptNumber=2")
    _stringBuilder.append("\n")
    // The outer ORDER BY repeats the CTE ordering because row order from a CTE does not carry
    // through the join and grouping.
    _stringBuilder.append("GROUP BY s.id ORDER BY s.startedAt DESC,s.id DESC")
    _stringBuilder.append("\n")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding NULL makes the leading ? IS NULL test true, which turns off the id and day
        // filters.
        if (day == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, day)
        }
        _argIndex = 2
        // The ids fill positions 2 through 1 plus their count, in list order.
        for (_item: String in completedIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The position is recomputed from the list size rather than taken from the loop counter.
        // Both give 2 plus the number of ids.
        _argIndex = 2 + _inputSize
        if (day == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, day)
        }
        _argIndex = 3 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name, not by fixed position. getColumnIndexOrThrow throws if an
        // expected alias is missing from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfFirstMethods: Int = getColumnIndexOrThrow(_stmt, "firstMethods")
        val _columnIndexOfSecondMethods: Int = getColumnIndexOrThrow(_stmt, "secondMethods")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfEvaluatedCards: Int = getColumnIndexOrThrow(_stmt, "evaluatedCards")
        val _columnIndexOfLoggedFirstAttempts: Int = getColumnIndexOrThrow(_stmt,
            "loggedFirstAttempts")
        val _columnIndexOfFirstCorrect: Int = getColumnIndexOrThrow(_stmt, "firstCorrect")
        val _columnIndexOfFirstFailed: Int = getColumnIndexOrThrow(_stmt, "firstFailed")
        val _columnIndexOfRecoveries: Int = getColumnIndexOrThrow(_stmt, "recoveries")
        val _result: MutableList<HistoryRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: HistoryRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          // The method lists are NULL when the session has no matching log rows, so the isNull
          // checks keep them as null.
          val _tmpFirstMethods: String?
          if (_stmt.isNull(_columnIndexOfFirstMethods)) {
            _tmpFirstMethods = null
          } else {
            _tmpFirstMethods = _stmt.getText(_columnIndexOfFirstMethods)
          }
          val _tmpSecondMethods: String?
          if (_stmt.isNull(_columnIndexOfSecondMethods)) {
            _tmpSecondMethods = null
          } else {
            _tmpSecondMethods = _stmt.getText(_columnIndexOfSecondMethods)
          }
          val _tmpParticipants: Long
          _tmpParticipants = _stmt.getLong(_columnIndexOfParticipants)
          val _tmpEvaluatedCards: Long
          _tmpEvaluatedCards = _stmt.getLong(_columnIndexOfEvaluatedCards)
          val _tmpLoggedFirstAttempts: Long
          _tmpLoggedFirstAttempts = _stmt.getLong(_columnIndexOfLoggedFirstAttempts)
          val _tmpFirstCorrect: Long
          _tmpFirstCorrect = _stmt.getLong(_columnIndexOfFirstCorrect)
          val _tmpFirstFailed: Long
          _tmpFirstFailed = _stmt.getLong(_columnIndexOfFirstFailed)
          val _tmpRecoveries: Long
          _tmpRecoveries = _stmt.getLong(_columnIndexOfRecoveries)
          _item_1 =
              HistoryRow(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpZoneId,_tmpContext,_tmpMode,_tmpStatus,_tmpEvaluationMethod,_tmpFirstMethods,_tmpSecondMethods,_tmpParticipants,_tmpEvaluatedCards,_tmpLoggedFirstAttempts,_tmpFirstCorrect,_tmpFirstFailed,_tmpRecoveries)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same aggregation as history to a single session id. It returns null when the id
   * does not exist or the session's status is 'PREPARED'. GROUP BY s.id over at most one selected
   * session yields at most one row.
   */
  public override suspend fun historySession(id: String): HistoryRow? {
    val _sql: String =
        "WITH selected AS (SELECT * FROM study_sessions WHERE id=? AND status!='PREPARED') \nSELECT s.id,s.startedAt,s.finishedAt,s.zoneId,s.context,s.mode,s.status,s.evaluationMethod,\n GROUP_CONCAT(DISTINCT a.evaluationMethod) AS firstMethods, GROUP_CONCAT(DISTINCT b.evaluationMethod) AS secondMethods,\n COUNT(c.originalCardId) AS participants, COUNT(CASE WHEN a.id IS NOT NULL OR c.attemptsCompleted>0 THEN 1 END) AS evaluatedCards, COUNT(a.id) AS loggedFirstAttempts,\n COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='CORRECT' THEN 1 ELSE 0 END),0) AS firstCorrect,\n COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='INCORRECT' THEN 1 ELSE 0 END),0) AS firstFailed,\n COALESCE(SUM(CASE WHEN COALESCE(a.result,c.firstResult)='INCORRECT' AND COALESCE(b.result,CASE WHEN c.attemptsCompleted>=2 THEN c.lastResult END)='CORRECT' THEN 1 ELSE 0 END),0) AS recoveries\nFROM selected s LEFT JOIN session_cards c ON c.sessionId=s.id\n LEFT JOIN review_logs a ON a.sessionId=c.sessionId AND a.originalCardId=c.originalCardId AND a.attemptNumber=1\n LEFT JOIN review_logs b ON b.sessionId=c.sessionId AND b.originalCardId=c.originalCardId AND b.attemptNumber=2\nGROUP BY s.id ORDER BY s.startedAt DESC,s.id DESC\n"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is the only placeholder and filters the CTE before any join.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfFirstMethods: Int = getColumnIndexOrThrow(_stmt, "firstMethods")
        val _columnIndexOfSecondMethods: Int = getColumnIndexOrThrow(_stmt, "secondMethods")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfEvaluatedCards: Int = getColumnIndexOrThrow(_stmt, "evaluatedCards")
        val _columnIndexOfLoggedFirstAttempts: Int = getColumnIndexOrThrow(_stmt,
            "loggedFirstAttempts")
        val _columnIndexOfFirstCorrect: Int = getColumnIndexOrThrow(_stmt, "firstCorrect")
        val _columnIndexOfFirstFailed: Int = getColumnIndexOrThrow(_stmt, "firstFailed")
        val _columnIndexOfRecoveries: Int = getColumnIndexOrThrow(_stmt, "recoveries")
        // Only the first step is read; a missing row becomes null rather than an error.
        val _result: HistoryRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpFirstMethods: String?
          if (_stmt.isNull(_columnIndexOfFirstMethods)) {
            _tmpFirstMethods = null
          } else {
            _tmpFirstMethods = _stmt.getText(_columnIndexOfFirstMethods)
          }
          val _tmpSecondMethods: String?
          if (_stmt.isNull(_columnIndexOfSecondMethods)) {
            _tmpSecondMethods = null
          } else {
            _tmpSecondMethods = _stmt.getText(_columnIndexOfSecondMethods)
          }
          val _tmpParticipants: Long
          _tmpParticipants = _stmt.getLong(_columnIndexOfParticipants)
          val _tmpEvaluatedCards: Long
          _tmpEvaluatedCards = _stmt.getLong(_columnIndexOfEvaluatedCards)
          val _tmpLoggedFirstAttempts: Long
          _tmpLoggedFirstAttempts = _stmt.getLong(_columnIndexOfLoggedFirstAttempts)
          val _tmpFirstCorrect: Long
          _tmpFirstCorrect = _stmt.getLong(_columnIndexOfFirstCorrect)
          val _tmpFirstFailed: Long
          _tmpFirstFailed = _stmt.getLong(_columnIndexOfFirstFailed)
          val _tmpRecoveries: Long
          _tmpRecoveries = _stmt.getLong(_columnIndexOfRecoveries)
          _result =
              HistoryRow(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpZoneId,_tmpContext,_tmpMode,_tmpStatus,_tmpEvaluationMethod,_tmpFirstMethods,_tmpSecondMethods,_tmpParticipants,_tmpEvaluatedCards,_tmpLoggedFirstAttempts,_tmpFirstCorrect,_tmpFirstFailed,_tmpRecoveries)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the distinct original decks used by each given session, together with the deck's current
   * name from decks. The LEFT JOIN yields a null currentName when originalDeckId has no matching
   * decks row. An empty sessionIds produces IN (), which matches nothing, so the result is empty.
   * Grouping folds many cards from one deck into one row, and all cards of a session with a NULL
   * originalDeckId fall into a single row.
   */
  public override suspend fun historyDecks(sessionIds: List<String>): List<HistoryDeckRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT c.sessionId,c.originalDeckId,d.name AS currentName FROM session_cards c")
    _stringBuilder.append("\n")
    _stringBuilder.append("        LEFT JOIN decks d ON d.id=c.originalDeckId WHERE c.sessionId IN (")
    val _inputSize: Int = sessionIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append(" GROUP BY c.sessionId,c.originalDeckId")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The ids fill placeholders 1 through n in list order, matching the ones appended to the
        // IN list.
        for (_item: String in sessionIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfSessionId: Int = 0
        val _columnIndexOfOriginalDeckId: Int = 1
        val _columnIndexOfCurrentName: Int = 2
        val _result: MutableList<HistoryDeckRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: HistoryDeckRow
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalDeckId: String?
          if (_stmt.isNull(_columnIndexOfOriginalDeckId)) {
            _tmpOriginalDeckId = null
          } else {
            _tmpOriginalDeckId = _stmt.getText(_columnIndexOfOriginalDeckId)
          }
          val _tmpCurrentName: String?
          if (_stmt.isNull(_columnIndexOfCurrentName)) {
            _tmpCurrentName = null
          } else {
            _tmpCurrentName = _stmt.getText(_columnIndexOfCurrentName)
          }
          _item_1 = HistoryDeckRow(_tmpSessionId,_tmpOriginalDeckId,_tmpCurrentName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the cards of one session in their original order, with originalCardId as the
   * tie-break, capped at limit. Each result prefers its review log and falls back to
   * session_cards. The secondResult fallback uses lastResult only when attemptsCompleted is at
   * least 2. So a card with attemptsCompleted 1 and no second log gets a null secondResult even if
   * lastResult is set. firstLogged and secondLogged tell which source supplied each value.
   */
  public override suspend fun historicalCards(id: String, limit: Int):
      List<HistoricalCardRow> {
    val _sql: String =
        "SELECT c.originalCardId,c.frontText,c.backText,c.examples,c.flashcardId,c.originalDeckId,d.name AS currentDeckName,\n        COALESCE(a.result,c.firstResult) AS firstResult,\n        COALESCE(b.result,CASE WHEN c.attemptsCompleted>=2 THEN c.lastResult ELSE NULL END) AS secondResult,\n        c.attemptsCompleted,a.id IS NOT NULL AS firstLogged,b.id IS NOT NULL AS secondLogged,\n        a.evaluationMethod AS firstMethod,b.evaluationMethod AS secondMethod,a.reviewedAt AS firstAt,b.reviewedAt AS secondAt\n        FROM session_cards c LEFT JOIN decks d ON d.id=c.originalDeckId\n        LEFT JOIN review_logs a ON a.sessionId=c.sessionId AND a.originalCardId=c.originalCardId AND a.attemptNumber=1\n        LEFT JOIN review_logs b ON b.sessionId=c.sessionId AND b.originalCardId=c.originalCardId AND b.attemptNumber=2\n        WHERE c.sessionId=? ORDER BY c.originalPosition,c.originalCardId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the SQL: the session id first, then the row limit.
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOriginalCardId: Int = 0
        val _columnIndexOfFrontText: Int = 1
        val _columnIndexOfBackText: Int = 2
        val _columnIndexOfExamples: Int = 3
        val _columnIndexOfFlashcardId: Int = 4
        val _columnIndexOfOriginalDeckId: Int = 5
        val _columnIndexOfCurrentDeckName: Int = 6
        val _columnIndexOfFirstResult: Int = 7
        val _columnIndexOfSecondResult: Int = 8
        val _columnIndexOfAttemptsCompleted: Int = 9
        val _columnIndexOfFirstLogged: Int = 10
        val _columnIndexOfSecondLogged: Int = 11
        val _columnIndexOfFirstMethod: Int = 12
        val _columnIndexOfSecondMethod: Int = 13
        val _columnIndexOfFirstAt: Int = 14
        val _columnIndexOfSecondAt: Int = 15
        val _result: MutableList<HistoricalCardRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoricalCardRow
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfExamples)
          val _tmpExamples: List<String>
          // The examples column is read as non-null text and decoded into a list by the shared
          // converter.
          _tmpExamples = __exampleConverters.decode(_tmp)
          val _tmpFlashcardId: String?
          if (_stmt.isNull(_columnIndexOfFlashcardId)) {
            _tmpFlashcardId = null
          } else {
            _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          }
          val _tmpOriginalDeckId: String?
          if (_stmt.isNull(_columnIndexOfOriginalDeckId)) {
            _tmpOriginalDeckId = null
          } else {
            _tmpOriginalDeckId = _stmt.getText(_columnIndexOfOriginalDeckId)
          }
          val _tmpCurrentDeckName: String?
          if (_stmt.isNull(_columnIndexOfCurrentDeckName)) {
            _tmpCurrentDeckName = null
          } else {
            _tmpCurrentDeckName = _stmt.getText(_columnIndexOfCurrentDeckName)
          }
          val _tmpFirstResult: String?
          if (_stmt.isNull(_columnIndexOfFirstResult)) {
            _tmpFirstResult = null
          } else {
            _tmpFirstResult = _stmt.getText(_columnIndexOfFirstResult)
          }
          val _tmpSecondResult: String?
          if (_stmt.isNull(_columnIndexOfSecondResult)) {
            _tmpSecondResult = null
          } else {
            _tmpSecondResult = _stmt.getText(_columnIndexOfSecondResult)
          }
          val _tmpAttemptsCompleted: Int
          _tmpAttemptsCompleted = _stmt.getLong(_columnIndexOfAttemptsCompleted).toInt()
          val _tmpFirstLogged: Boolean
          // The IS NOT NULL expressions come back as integers 0 or 1, so any non-zero value means
          // true.
          _tmpFirstLogged = _stmt.getLong(_columnIndexOfFirstLogged).toInt() != 0
          val _tmpSecondLogged: Boolean
          _tmpSecondLogged = _stmt.getLong(_columnIndexOfSecondLogged).toInt() != 0
          val _tmpFirstMethod: String?
          if (_stmt.isNull(_columnIndexOfFirstMethod)) {
            _tmpFirstMethod = null
          } else {
            _tmpFirstMethod = _stmt.getText(_columnIndexOfFirstMethod)
          }
          val _tmpSecondMethod: String?
          if (_stmt.isNull(_columnIndexOfSecondMethod)) {
            _tmpSecondMethod = null
          } else {
            _tmpSecondMethod = _stmt.getText(_columnIndexOfSecondMethod)
          }
          val _tmpFirstAt: Long?
          if (_stmt.isNull(_columnIndexOfFirstAt)) {
            _tmpFirstAt = null
          } else {
            _tmpFirstAt = _stmt.getLong(_columnIndexOfFirstAt)
          }
          val _tmpSecondAt: Long?
          if (_stmt.isNull(_columnIndexOfSecondAt)) {
            _tmpSecondAt = null
          } else {
            _tmpSecondAt = _stmt.getLong(_columnIndexOfSecondAt)
          }
          _item =
              HistoricalCardRow(_tmpOriginalCardId,_tmpFrontText,_tmpBackText,_tmpFlashcardId,_tmpOriginalDeckId,_tmpCurrentDeckName,_tmpFirstResult,_tmpSecondResult,_tmpAttemptsCompleted,_tmpFirstLogged,_tmpSecondLogged,_tmpFirstMethod,_tmpSecondMethod,_tmpFirstAt,_tmpSecondAt,_tmpExamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists cards flagged needsReinforcement, hardest first by difficultyScore. Ties go to the
   * earlier nextReviewDate, then the lower id, capped at limit. The inner joins to flashcards and
   * decks drop states whose card or deck row is missing. The LEFT JOIN adds MAX(reviewedAt) over
   * first-attempt SCHEDULED logs as lastScheduledAt, which is null when there are none. Grouping
   * by f.id keeps one row per card despite many logs.
   */
  public override suspend fun reinforcement(limit: Int): List<CardProgressRow> {
    val _sql: String =
        "SELECT f.id,f.frontText,f.backText,f.examples,d.name AS deckName,r.difficultyScore,\n        r.totalScheduledCorrect,r.totalScheduledFailed,r.lastScheduledReviewDate,r.nextReviewDate,r.needsReinforcement,\n        MAX(l.reviewedAt) AS lastScheduledAt FROM review_states r JOIN flashcards f ON f.id=r.flashcardId\n        JOIN decks d ON d.id=f.deckId LEFT JOIN review_logs l ON l.originalCardId=f.id AND l.mode='SCHEDULED' AND l.attemptNumber=1\n        WHERE r.needsReinforcement=1 GROUP BY f.id ORDER BY r.difficultyScore DESC,r.nextReviewDate,f.id LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = 0
        val _columnIndexOfFrontText: Int = 1
        val _columnIndexOfBackText: Int = 2
        val _columnIndexOfExamples: Int = 3
        val _columnIndexOfDeckName: Int = 4
        val _columnIndexOfDifficultyScore: Int = 5
        val _columnIndexOfTotalScheduledCorrect: Int = 6
        val _columnIndexOfTotalScheduledFailed: Int = 7
        // Position 8 holds r.lastScheduledReviewDate as text, while position 11 holds the numeric
        // MAX(l.reviewedAt). The two are separate values.
        val _columnIndexOfLastReviewedAt: Int = 8
        val _columnIndexOfNextReviewDate: Int = 9
        val _columnIndexOfNeedsReinforcement: Int = 10
        val _columnIndexOfLastScheduledAt: Int = 11
        val _result: MutableList<CardProgressRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: CardProgressRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfExamples)
          val _tmpExamples: List<String>
          _tmpExamples = __exampleConverters.decode(_tmp)
          val _tmpDeckName: String
          _tmpDeckName = _stmt.getText(_columnIndexOfDeckName)
          val _tmpDifficultyScore: Double
          _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          val _tmpTotalScheduledCorrect: Long
          _tmpTotalScheduledCorrect = _stmt.getLong(_columnIndexOfTotalScheduledCorrect)
          val _tmpTotalScheduledFailed: Long
          _tmpTotalScheduledFailed = _stmt.getLong(_columnIndexOfTotalScheduledFailed)
          val _tmpLastReviewedAt: String?
          if (_stmt.isNull(_columnIndexOfLastReviewedAt)) {
            _tmpLastReviewedAt = null
          } else {
            _tmpLastReviewedAt = _stmt.getText(_columnIndexOfLastReviewedAt)
          }
          val _tmpNextReviewDate: String
          _tmpNextReviewDate = _stmt.getText(_columnIndexOfNextReviewDate)
          val _tmpNeedsReinforcement: Boolean
          // needsReinforcement is stored as an integer and mapped to true when non-zero. The WHERE
          // clause means every returned row has it set.
          _tmpNeedsReinforcement = _stmt.getLong(_columnIndexOfNeedsReinforcement).toInt() != 0
          val _tmpLastScheduledAt: Long?
          if (_stmt.isNull(_columnIndexOfLastScheduledAt)) {
            _tmpLastScheduledAt = null
          } else {
            _tmpLastScheduledAt = _stmt.getLong(_columnIndexOfLastScheduledAt)
          }
          _item =
              CardProgressRow(_tmpId,_tmpFrontText,_tmpBackText,_tmpDeckName,_tmpDifficultyScore,_tmpTotalScheduledCorrect,_tmpTotalScheduledFailed,_tmpLastScheduledAt,_tmpLastReviewedAt,_tmpNextReviewDate,_tmpNeedsReinforcement,_tmpExamples)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no converter classes that the database must supply to this class. This class creates
     * its own ExampleConverters instead.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
