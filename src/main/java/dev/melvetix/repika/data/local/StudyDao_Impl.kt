/*
 * Maps study sessions, session cards, questions, review states, deck review states and review logs
 * between SQLite tables and entity objects, carrying out the StudyDao operations over one
 * RoomDatabase. Writes go through insert and update adapters built once in init, whose bind
 * methods fill positional parameters in the exact order of each SQL column list. Reads prepare a
 * statement, bind their arguments, step through the rows and rebuild entities column by column.
 * Suspend methods get a connection from performSuspending, writes as writable transactions and
 * reads as read-only, while Flow methods use createFlow so the query runs again whenever a named
 * table changes. List-valued columns pass through one shared ExampleConverters instance, and
 * booleans are stored as 0 or 1.
 */
package dev.melvetix.repika.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds no mutable state: the database handle, one converter and eleven adapters are set once in
 * init and only read afterwards. Each method prepares, steps and closes its own statement inside
 * the connection callback, so a statement never outlives the call that prepared it, and the
 * finally blocks close it even when a column lookup or getter throws.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class StudyDao_Impl(
  __db: RoomDatabase,
) : StudyDao {
  /**
   * Every method hands this handle to performSuspending or createFlow, which supply the
   * connection; the class never opens or keeps a connection of its own.
   */
  private val __db: RoomDatabase

  /**
   * Serves every list-valued column: session_cards.examples and
   * review_states.recentScheduledResults on write, plus flashcards.examples on read. Text produced
   * by encode has to come back intact through decode, because state, cards, observeCards, card,
   * candidates and uninitializedCards rebuild lists from these columns with this same instance.
   */
  private val __exampleConverters: ExampleConverters = ExampleConverters()

  /**
   * Deck rows are inserted with INSERT OR ABORT, so an insert that breaks a uniqueness constraint
   * raises an error instead of overwriting; changes to a stored deck row go through the update
   * adapter instead.
   */
  private val __insertAdapterOfDeckReviewEntity: EntityInsertAdapter<DeckReviewEntity>

  /**
   * Unlike the other insert adapters, this one uses INSERT OR IGNORE: a conflicting insert is
   * skipped without error, and the row already stored keeps all of its counters and dates.
   */
  private val __insertAdapterOfReviewStateEntity: EntityInsertAdapter<ReviewStateEntity>

  /**
   * The one INSERT OR REPLACE adapter: when the new row conflicts with a stored one, SQLite
   * deletes the stored row and inserts the new one, so insertQuestion can be repeated for a
   * question that already exists without raising.
   */
  private val __insertAdapterOfStudyQuestionEntity: EntityInsertAdapter<StudyQuestionEntity>

  /**
   * Session inserts abort on conflict, so each insertSession call needs a row that does not clash
   * with a stored session.
   */
  private val __insertAdapterOfStudySessionEntity: EntityInsertAdapter<StudySessionEntity>

  /**
   * insertCards runs this adapter over a whole list; every element goes through the same INSERT OR
   * ABORT statement.
   */
  private val __insertAdapterOfSessionCardEntity: EntityInsertAdapter<SessionCardEntity>

  /**
   * This class inserts review_logs rows but has no update adapter for them and issues no DELETE
   * against that table, and a conflicting log insert aborts.
   */
  private val __insertAdapterOfReviewLogEntity: EntityInsertAdapter<ReviewLogEntity>

  /**
   * Each update adapter writes every column, key columns included, and then binds the entity's key
   * again for the WHERE clause. Because the SET value and the WHERE value come from the same
   * entity field, an update can change any field except the key, and an entity whose key matches
   * no stored row updates nothing and raises no error.
   */
  private val __updateAdapterOfDeckReviewEntity: EntityDeleteOrUpdateAdapter<DeckReviewEntity>

  private val __updateAdapterOfReviewStateEntity: EntityDeleteOrUpdateAdapter<ReviewStateEntity>

  private val __updateAdapterOfStudyQuestionEntity: EntityDeleteOrUpdateAdapter<StudyQuestionEntity>

  private val __updateAdapterOfStudySessionEntity: EntityDeleteOrUpdateAdapter<StudySessionEntity>

  private val __updateAdapterOfSessionCardEntity: EntityDeleteOrUpdateAdapter<SessionCardEntity>
  /**
   * Builds each adapter once. Inside every bind the parameter index must follow the order of the ?
   * marks in its createQuery string, which SQLite numbers from 1; adding a column to the SQL
   * without shifting the later indices would put values into the wrong columns.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfDeckReviewEntity = object : EntityInsertAdapter<DeckReviewEntity>() {
      // Three parameters: deckId at 1, lastCompletedOn at 2 (the only nullable one, so a deck not
      // yet completed is stored with NULL), and nextReviewDate at 3, which is always present.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `deck_review_states` (`deckId`,`lastCompletedOn`,`nextReviewDate`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DeckReviewEntity) {
        statement.bindText(1, entity.deckId)
        val _tmpLastCompletedOn: String? = entity.lastCompletedOn
        // bindText takes a non-null String, so each nullable field is split here: null goes
        // through bindNull and any other value through bindText. The same two-branch form repeats
        // for every nullable column below.
        if (_tmpLastCompletedOn == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpLastCompletedOn)
        }
        statement.bindText(3, entity.nextReviewDate)
      }
    }
    this.__insertAdapterOfReviewStateEntity = object : EntityInsertAdapter<ReviewStateEntity>() {
      // Twelve parameters in the listed order. Three values change form on the way in: masteryStep
      // widens from Int to Long, recentScheduledResults is encoded into one text value, and
      // needsReinforcement becomes 1 or 0.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `review_states` (`flashcardId`,`createdOn`,`nextReviewDate`,`masteryStep`,`totalScheduledCorrect`,`totalScheduledFailed`,`consecutiveSuccesses`,`recentScheduledResults`,`lastScheduledReviewDate`,`lastMasteryAdvanceDate`,`difficultyScore`,`needsReinforcement`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReviewStateEntity) {
        statement.bindText(1, entity.flashcardId)
        statement.bindText(2, entity.createdOn)
        statement.bindText(3, entity.nextReviewDate)
        statement.bindLong(4, entity.masteryStep.toLong())
        statement.bindLong(5, entity.totalScheduledCorrect)
        statement.bindLong(6, entity.totalScheduledFailed)
        statement.bindLong(7, entity.consecutiveSuccesses)
        // The result list is stored in the converter's text form; state() decodes it with the same
        // instance, so both directions stay paired.
        statement.bindText(8, __exampleConverters.encode(entity.recentScheduledResults))
        val _tmpLastScheduledReviewDate: String? = entity.lastScheduledReviewDate
        if (_tmpLastScheduledReviewDate == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastScheduledReviewDate)
        }
        val _tmpLastMasteryAdvanceDate: String? = entity.lastMasteryAdvanceDate
        if (_tmpLastMasteryAdvanceDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMasteryAdvanceDate)
        }
        // Stored as a floating-point value; selectionCandidates returns it unchanged as its third
        // column.
        statement.bindDouble(11, entity.difficultyScore)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. That is the value
        // selectionCandidates and candidates test with needsReinforcement=1 and that counts sums
        // over, and the reads turn any nonzero stored value back into true.
        val _tmp: Int = if (entity.needsReinforcement) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
    this.__insertAdapterOfStudyQuestionEntity = object : EntityInsertAdapter<StudyQuestionEntity>() {
      // Nine parameters; correctOptionId, selectedOptionId and result are nullable.
      // pendingFeedback returns only multiple-choice rows whose result is not NULL and whose
      // continued flag is 0, so a row written with a result and continued false becomes visible to
      // it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `study_questions` (`sessionId`,`originalCardId`,`attemptNumber`,`evaluationMethod`,`optionsJson`,`correctOptionId`,`selectedOptionId`,`result`,`continued`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudyQuestionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.originalCardId)
        statement.bindLong(3, entity.attemptNumber.toLong())
        statement.bindText(4, entity.evaluationMethod)
        statement.bindText(5, entity.optionsJson)
        val _tmpCorrectOptionId: String? = entity.correctOptionId
        if (_tmpCorrectOptionId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCorrectOptionId)
        }
        val _tmpSelectedOptionId: String? = entity.selectedOptionId
        if (_tmpSelectedOptionId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSelectedOptionId)
        }
        val _tmpResult: String? = entity.result
        if (_tmpResult == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpResult)
        }
        // Written as 0 or 1; an update that sets continued to true takes the row out of
        // pendingFeedback's results.
        val _tmp: Int = if (entity.continued) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    this.__insertAdapterOfStudySessionEntity = object : EntityInsertAdapter<StudySessionEntity>() {
      // Seventeen parameters, five of them nullable: finishedAt, activeSlot, selectionDate,
      // scopeDeckId and preparedSlot. The slot columns decide which lookups see a session:
      // activeSlot=1 is what openSession finds, a NULL activeSlot makes it a candidate for
      // latestResult, and preparedSlot=1 is what prepared() finds.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `study_sessions` (`id`,`mode`,`status`,`profile`,`zoneId`,`startedAt`,`finishedAt`,`seed`,`activeSlot`,`evaluationMethod`,`choicePoolJson`,`context`,`selectionDate`,`cardLimit`,`deckReviewDays`,`scopeDeckId`,`preparedSlot`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StudySessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mode)
        statement.bindText(3, entity.status)
        statement.bindText(4, entity.profile)
        statement.bindText(5, entity.zoneId)
        statement.bindLong(6, entity.startedAt)
        // A NULL finishedAt sorts after every non-null value under the DESC order used by
        // latestResult, so an unfinished session is returned there only when no finished one
        // qualifies.
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpFinishedAt)
        }
        // seed is bound as a plain Long and read back with getLong, so the stored value
        // round-trips exactly.
        statement.bindLong(8, entity.seed)
        // activeSlot is an Int? widened to Long when present. The value 1 is the one openSession,
        // observeOpenSession, reservations and deckReservations filter on.
        val _tmpActiveSlot: Int? = entity.activeSlot
        if (_tmpActiveSlot == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpActiveSlot.toLong())
        }
        statement.bindText(10, entity.evaluationMethod)
        statement.bindText(11, entity.choicePoolJson)
        statement.bindText(12, entity.context)
        val _tmpSelectionDate: String? = entity.selectionDate
        if (_tmpSelectionDate == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSelectionDate)
        }
        // cardLimit and deckReviewDays are Ints widened here and narrowed again with toInt() when
        // read back.
        statement.bindLong(14, entity.cardLimit.toLong())
        statement.bindLong(15, entity.deckReviewDays.toLong())
        val _tmpScopeDeckId: String? = entity.scopeDeckId
        if (_tmpScopeDeckId == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpScopeDeckId)
        }
        // Bound the same way as activeSlot; prepared() matches only the value 1.
        val _tmpPreparedSlot: Int? = entity.preparedSlot
        if (_tmpPreparedSlot == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpPreparedSlot.toLong())
        }
      }
    }
    this.__insertAdapterOfSessionCardEntity = object : EntityInsertAdapter<SessionCardEntity>() {
      // Fifteen parameters. originalCardId is always set while flashcardId may be NULL; the pair
      // sessionId and originalCardId is what updateCard, card and removeParticipant match on.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `session_cards` (`sessionId`,`originalCardId`,`flashcardId`,`originalPosition`,`queuePosition`,`frontText`,`backText`,`examples`,`attemptsCompleted`,`firstResult`,`firstAttemptOn`,`lastResult`,`revealed`,`finished`,`originalDeckId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionCardEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.originalCardId)
        // Storing NULL here means the row never joins to a flashcard: reservations compares
        // c.flashcardId with its argument and deckReservations inner-joins flashcards on it, so
        // such a row is counted by neither.
        val _tmpFlashcardId: String? = entity.flashcardId
        if (_tmpFlashcardId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpFlashcardId)
        }
        statement.bindLong(4, entity.originalPosition.toLong())
        // originalPosition is an Int and queuePosition a Long; cards and observeCards sort by
        // queuePosition, so that value alone sets the order in which a session's cards come back.
        statement.bindLong(5, entity.queuePosition.toLong())
        statement.bindText(6, entity.frontText)
        statement.bindText(7, entity.backText)
        // Encoded with the same converter used for review states, then decoded by cards,
        // observeCards and card.
        statement.bindText(8, __exampleConverters.encode(entity.examples))
        statement.bindLong(9, entity.attemptsCompleted.toLong())
        val _tmpFirstResult: String? = entity.firstResult
        if (_tmpFirstResult == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFirstResult)
        }
        val _tmpFirstAttemptOn: String? = entity.firstAttemptOn
        if (_tmpFirstAttemptOn == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFirstAttemptOn)
        }
        val _tmpLastResult: String? = entity.lastResult
        if (_tmpLastResult == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastResult)
        }
        // revealed and finished each become 1 or 0, and the reads turn any nonzero stored value
        // back into true.
        val _tmp: Int = if (entity.revealed) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.finished) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        // originalDeckId may be NULL. exposures counts a first attempt as scheduled only when this
        // value equals the flashcard's current deckId, and NULL never compares equal, so a card
        // row stored without it never adds to scheduledEvaluations.
        val _tmpOriginalDeckId: String? = entity.originalDeckId
        if (_tmpOriginalDeckId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpOriginalDeckId)
        }
      }
    }
    this.__insertAdapterOfReviewLogEntity = object : EntityInsertAdapter<ReviewLogEntity>() {
      // Twelve parameters, with the id text supplied by the caller. mode and result are free text
      // here, but exhaustedScheduledFailuresOn compares them with the literals 'SCHEDULED' and
      // 'INCORRECT' and exposures compares mode with 'SCHEDULED', so only those exact spellings
      // count there.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `review_logs` (`id`,`sessionId`,`originalCardId`,`flashcardId`,`mode`,`result`,`attemptNumber`,`reviewedAt`,`reviewedOn`,`zoneId`,`evaluationMethod`,`selectedOptionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReviewLogEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindText(3, entity.originalCardId)
        val _tmpFlashcardId: String? = entity.flashcardId
        if (_tmpFlashcardId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFlashcardId)
        }
        statement.bindText(5, entity.mode)
        statement.bindText(6, entity.result)
        statement.bindLong(7, entity.attemptNumber.toLong())
        // reviewedAt is a Long used for ordering in logs and for MAX in exposures; reviewedOn is
        // text matched for equality by exhaustedScheduledFailuresOn.
        statement.bindLong(8, entity.reviewedAt)
        statement.bindText(9, entity.reviewedOn)
        statement.bindText(10, entity.zoneId)
        statement.bindText(11, entity.evaluationMethod)
        val _tmpSelectedOptionId: String? = entity.selectedOptionId
        if (_tmpSelectedOptionId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSelectedOptionId)
        }
      }
    }
    this.__updateAdapterOfDeckReviewEntity = object : EntityDeleteOrUpdateAdapter<DeckReviewEntity>() {
      // Four parameters for three columns: deckId is bound at 1 for the SET and again at 4 for the
      // WHERE. For a deckId with no stored row the UPDATE matches zero rows and finishes without
      // error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `deck_review_states` SET `deckId` = ?,`lastCompletedOn` = ?,`nextReviewDate` = ? WHERE `deckId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DeckReviewEntity) {
        statement.bindText(1, entity.deckId)
        val _tmpLastCompletedOn: String? = entity.lastCompletedOn
        if (_tmpLastCompletedOn == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpLastCompletedOn)
        }
        statement.bindText(3, entity.nextReviewDate)
        statement.bindText(4, entity.deckId)
      }
    }
    this.__updateAdapterOfReviewStateEntity = object : EntityDeleteOrUpdateAdapter<ReviewStateEntity>() {
      // Thirteen parameters: the twelve column values in the same order and form as the insert
      // adapter, then flashcardId at 13 for the WHERE, so a change to the column list has to be
      // made in both adapters.
      protected override fun createQuery(): String = "UPDATE OR ABORT `review_states` SET `flashcardId` = ?,`createdOn` = ?,`nextReviewDate` = ?,`masteryStep` = ?,`totalScheduledCorrect` = ?,`totalScheduledFailed` = ?,`consecutiveSuccesses` = ?,`recentScheduledResults` = ?,`lastScheduledReviewDate` = ?,`lastMasteryAdvanceDate` = ?,`difficultyScore` = ?,`needsReinforcement` = ? WHERE `flashcardId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ReviewStateEntity) {
        statement.bindText(1, entity.flashcardId)
        statement.bindText(2, entity.createdOn)
        statement.bindText(3, entity.nextReviewDate)
        statement.bindLong(4, entity.masteryStep.toLong())
        statement.bindLong(5, entity.totalScheduledCorrect)
        statement.bindLong(6, entity.totalScheduledFailed)
        statement.bindLong(7, entity.consecutiveSuccesses)
        statement.bindText(8, __exampleConverters.encode(entity.recentScheduledResults))
        val _tmpLastScheduledReviewDate: String? = entity.lastScheduledReviewDate
        if (_tmpLastScheduledReviewDate == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastScheduledReviewDate)
        }
        val _tmpLastMasteryAdvanceDate: String? = entity.lastMasteryAdvanceDate
        if (_tmpLastMasteryAdvanceDate == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLastMasteryAdvanceDate)
        }
        statement.bindDouble(11, entity.difficultyScore)
        val _tmp: Int = if (entity.needsReinforcement) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindText(13, entity.flashcardId)
      }
    }
    this.__updateAdapterOfStudyQuestionEntity = object : EntityDeleteOrUpdateAdapter<StudyQuestionEntity>() {
      // Nine values, then the three match keys at 10, 11 and 12. With UPDATE OR REPLACE, if the
      // new values collide with another row on a uniqueness constraint, SQLite deletes that other
      // row instead of failing.
      protected override fun createQuery(): String = "UPDATE OR REPLACE `study_questions` SET `sessionId` = ?,`originalCardId` = ?,`attemptNumber` = ?,`evaluationMethod` = ?,`optionsJson` = ?,`correctOptionId` = ?,`selectedOptionId` = ?,`result` = ?,`continued` = ? WHERE `sessionId` = ? AND `originalCardId` = ? AND `attemptNumber` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudyQuestionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.originalCardId)
        statement.bindLong(3, entity.attemptNumber.toLong())
        statement.bindText(4, entity.evaluationMethod)
        statement.bindText(5, entity.optionsJson)
        val _tmpCorrectOptionId: String? = entity.correctOptionId
        if (_tmpCorrectOptionId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCorrectOptionId)
        }
        val _tmpSelectedOptionId: String? = entity.selectedOptionId
        if (_tmpSelectedOptionId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSelectedOptionId)
        }
        val _tmpResult: String? = entity.result
        if (_tmpResult == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpResult)
        }
        val _tmp: Int = if (entity.continued) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        // The WHERE keys repeat sessionId, originalCardId and attemptNumber from positions 1 to 3,
        // so the SET writes those three columns back with the values they already hold.
        statement.bindText(10, entity.sessionId)
        statement.bindText(11, entity.originalCardId)
        statement.bindLong(12, entity.attemptNumber.toLong())
      }
    }
    this.__updateAdapterOfStudySessionEntity = object : EntityDeleteOrUpdateAdapter<StudySessionEntity>() {
      // Eighteen parameters, with id bound at 1 and again at 18. Changing activeSlot from 1 to
      // NULL through this update takes a session out of openSession's reach and makes it a
      // candidate for latestResult, as long as its status is not 'PREPARED'.
      protected override fun createQuery(): String = "UPDATE OR ABORT `study_sessions` SET `id` = ?,`mode` = ?,`status` = ?,`profile` = ?,`zoneId` = ?,`startedAt` = ?,`finishedAt` = ?,`seed` = ?,`activeSlot` = ?,`evaluationMethod` = ?,`choicePoolJson` = ?,`context` = ?,`selectionDate` = ?,`cardLimit` = ?,`deckReviewDays` = ?,`scopeDeckId` = ?,`preparedSlot` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StudySessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.mode)
        statement.bindText(3, entity.status)
        statement.bindText(4, entity.profile)
        statement.bindText(5, entity.zoneId)
        statement.bindLong(6, entity.startedAt)
        val _tmpFinishedAt: Long? = entity.finishedAt
        if (_tmpFinishedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpFinishedAt)
        }
        statement.bindLong(8, entity.seed)
        val _tmpActiveSlot: Int? = entity.activeSlot
        if (_tmpActiveSlot == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpActiveSlot.toLong())
        }
        statement.bindText(10, entity.evaluationMethod)
        statement.bindText(11, entity.choicePoolJson)
        statement.bindText(12, entity.context)
        val _tmpSelectionDate: String? = entity.selectionDate
        if (_tmpSelectionDate == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpSelectionDate)
        }
        statement.bindLong(14, entity.cardLimit.toLong())
        statement.bindLong(15, entity.deckReviewDays.toLong())
        val _tmpScopeDeckId: String? = entity.scopeDeckId
        if (_tmpScopeDeckId == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpScopeDeckId)
        }
        val _tmpPreparedSlot: Int? = entity.preparedSlot
        if (_tmpPreparedSlot == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpPreparedSlot.toLong())
        }
        statement.bindText(18, entity.id)
      }
    }
    this.__updateAdapterOfSessionCardEntity = object : EntityDeleteOrUpdateAdapter<SessionCardEntity>() {
      // Seventeen parameters: the fifteen column values, then sessionId at 16 and originalCardId
      // at 17 for the two-column match.
      protected override fun createQuery(): String = "UPDATE OR ABORT `session_cards` SET `sessionId` = ?,`originalCardId` = ?,`flashcardId` = ?,`originalPosition` = ?,`queuePosition` = ?,`frontText` = ?,`backText` = ?,`examples` = ?,`attemptsCompleted` = ?,`firstResult` = ?,`firstAttemptOn` = ?,`lastResult` = ?,`revealed` = ?,`finished` = ?,`originalDeckId` = ? WHERE `sessionId` = ? AND `originalCardId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SessionCardEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindText(2, entity.originalCardId)
        val _tmpFlashcardId: String? = entity.flashcardId
        if (_tmpFlashcardId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpFlashcardId)
        }
        statement.bindLong(4, entity.originalPosition.toLong())
        statement.bindLong(5, entity.queuePosition.toLong())
        statement.bindText(6, entity.frontText)
        statement.bindText(7, entity.backText)
        statement.bindText(8, __exampleConverters.encode(entity.examples))
        statement.bindLong(9, entity.attemptsCompleted.toLong())
        val _tmpFirstResult: String? = entity.firstResult
        if (_tmpFirstResult == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFirstResult)
        }
        val _tmpFirstAttemptOn: String? = entity.firstAttemptOn
        if (_tmpFirstAttemptOn == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpFirstAttemptOn)
        }
        val _tmpLastResult: String? = entity.lastResult
        if (_tmpLastResult == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLastResult)
        }
        val _tmp: Int = if (entity.revealed) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.finished) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        val _tmpOriginalDeckId: String? = entity.originalDeckId
        if (_tmpOriginalDeckId == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpOriginalDeckId)
        }
        statement.bindText(16, entity.sessionId)
        statement.bindText(17, entity.originalCardId)
      }
    }
  }

  /**
   * Returns the rowid of the new deck_review_states row. Because the adapter uses INSERT OR ABORT
   * inside the write transaction, a conflicting row makes this call throw and the transaction
   * rolls back.
   */
  public override suspend fun initializeDeck(state: DeckReviewEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeckReviewEntity.insertAndReturnId(_connection, state)
  }

  /**
   * With INSERT OR IGNORE a conflicting state is skipped, and Room's insertAndReturnId then
   * returns -1 instead of a rowid, so the caller can tell a newly created state from one that
   * already existed.
   */
  public override suspend fun initialize(state: ReviewStateEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewStateEntity.insertAndReturnId(_connection, state)
  }

  /**
   * Returns the rowid of the row written; any stored row that conflicted has already been deleted
   * by REPLACE, so only the passed values remain.
   */
  public override suspend fun insertQuestion(question: StudyQuestionEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyQuestionEntity.insertAndReturnId(_connection, question)
  }

  /**
   * Inserts one session in its own write transaction and returns nothing; a conflict surfaces as
   * an exception.
   */
  public override suspend fun insertSession(session: StudySessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudySessionEntity.insert(_connection, session)
  }

  /**
   * All cards are inserted within one write transaction, so if any element aborts on conflict the
   * exception leaves none of the list stored. An empty list inserts nothing.
   */
  public override suspend fun insertCards(cards: List<SessionCardEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionCardEntity.insert(_connection, cards)
  }

  /**
   * Adds one log row, which logs, answer, exposures and exhaustedScheduledFailuresOn later read
   * back.
   */
  public override suspend fun append(log: ReviewLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewLogEntity.insert(_connection, log)
  }

  /**
   * handle returns the number of rows changed, but the value is dropped here, so updating a deck
   * that has no row gives no signal; deckReview shows whether the row exists.
   */
  public override suspend fun updateDeckReview(state: DeckReviewEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDeckReviewEntity.handle(_connection, state)
  }

  /**
   * Every stored column of the matching state is replaced, so any field of the entity that was not
   * first loaded through state() overwrites the stored value; an unknown flashcardId changes
   * nothing.
   */
  public override suspend fun updateState(state: ReviewStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfReviewStateEntity.handle(_connection, state)
  }

  /**
   * Matches on sessionId, originalCardId and attemptNumber together, so the row must already
   * exist; in this class insertQuestion is the only way to create it.
   */
  public override suspend fun updateQuestion(question: StudyQuestionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfStudyQuestionEntity.handle(_connection, question)
  }

  /**
   * After this write, observeSession, observeOpenSession, observeLatestResult, observeChanges and
   * observeLibraryChanges run their queries again, since each of them watches study_sessions.
   */
  public override suspend fun updateSession(session: StudySessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfStudySessionEntity.handle(_connection, session)
  }

  /**
   * Writes one card row; observeCards and observeChanges watch session_cards and run again after
   * it, while observeCounts does not.
   */
  public override suspend fun updateCard(card: SessionCardEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfSessionCardEntity.handle(_connection, card)
  }

  /**
   * COUNT(*) without GROUP BY always returns exactly one row, so step() succeeds and the 0 branch
   * is only a fallback. Only sessions whose status is exactly 'COMPLETED' are counted.
   */
  public override suspend fun completedSessionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM study_sessions WHERE status='COMPLETED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Adds six EXISTS tests, each 0 or 1, so the value runs from 0 to 6 and counts how many of the
   * tables hold at least one row. Example: with only decks and flashcards populated the sum is 1 +
   * 1 + 0 + 0 + 0 + 0 = 2. The query runs again on any change to the six listed tables.
   */
  public override fun observeLibraryChanges(): Flow<Int> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM decks) + EXISTS(SELECT 1 FROM flashcards) + EXISTS(SELECT 1 FROM review_states) + EXISTS(SELECT 1 FROM study_sessions) + EXISTS(SELECT 1 FROM review_logs) + EXISTS(SELECT 1 FROM deck_review_states)"
    // These names decide when the flow runs again; they must cover every table the SQL reads,
    // otherwise writes to an unlisted table would leave the emitted value stale.
    return createFlow(__db, false, arrayOf<String>("decks", "flashcards", "review_states", "study_sessions", "review_logs", "deck_review_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Lists decks with no deck_review_states row yet, using NOT IN over that table's deckId values;
   * passing each result to initializeDeck creates the missing row. Example: decks a, b and c with
   * a stored state only for b return a and c. No ORDER BY is given, so row order is whatever
   * SQLite produces.
   */
  public override suspend fun uninitializedDecks(): List<DeckEntity> {
    val _sql: String = "SELECT * FROM decks WHERE id NOT IN (SELECT deckId FROM deck_review_states)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name in the SELECT * result, so the mapping follows
        // the table's actual column order, and a missing or renamed column throws here before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSourceLanguage: Int = getColumnIndexOrThrow(_stmt, "sourceLanguage")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "targetLanguage")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DeckEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeckEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          // description and both language columns are nullable; checking isNull before getText
          // turns a stored NULL into Kotlin null.
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpSourceLanguage: String?
          if (_stmt.isNull(_columnIndexOfSourceLanguage)) {
            _tmpSourceLanguage = null
          } else {
            _tmpSourceLanguage = _stmt.getText(_columnIndexOfSourceLanguage)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position, so their order must match DeckEntity's constructor
          // parameters; the lookups above only fix where each value is read from.
          _item = DeckEntity(_tmpId,_tmpName,_tmpNormalizedName,_tmpDescription,_tmpSourceLanguage,_tmpTargetLanguage,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the state for one deck, or null when none is stored; at most one row is read.
   */
  public override suspend fun deckReview(id: String): DeckReviewEntity? {
    val _sql: String = "SELECT * FROM deck_review_states WHERE deckId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _columnIndexOfLastCompletedOn: Int = getColumnIndexOrThrow(_stmt, "lastCompletedOn")
        val _columnIndexOfNextReviewDate: Int = getColumnIndexOrThrow(_stmt, "nextReviewDate")
        val _result: DeckReviewEntity?
        if (_stmt.step()) {
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          val _tmpLastCompletedOn: String?
          if (_stmt.isNull(_columnIndexOfLastCompletedOn)) {
            _tmpLastCompletedOn = null
          } else {
            _tmpLastCompletedOn = _stmt.getText(_columnIndexOfLastCompletedOn)
          }
          val _tmpNextReviewDate: String
          _tmpNextReviewDate = _stmt.getText(_columnIndexOfNextReviewDate)
          _result = DeckReviewEntity(_tmpDeckId,_tmpLastCompletedOn,_tmpNextReviewDate)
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
   * Returns every deck state sorted by deckId as text, so ids compare character by character
   * rather than numerically; an empty table gives an empty list.
   */
  public override suspend fun deckReviews(): List<DeckReviewEntity> {
    val _sql: String = "SELECT * FROM deck_review_states ORDER BY deckId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _columnIndexOfLastCompletedOn: Int = getColumnIndexOrThrow(_stmt, "lastCompletedOn")
        val _columnIndexOfNextReviewDate: Int = getColumnIndexOrThrow(_stmt, "nextReviewDate")
        val _result: MutableList<DeckReviewEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeckReviewEntity
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          val _tmpLastCompletedOn: String?
          if (_stmt.isNull(_columnIndexOfLastCompletedOn)) {
            _tmpLastCompletedOn = null
          } else {
            _tmpLastCompletedOn = _stmt.getText(_columnIndexOfLastCompletedOn)
          }
          val _tmpNextReviewDate: String
          _tmpNextReviewDate = _stmt.getText(_columnIndexOfNextReviewDate)
          _item = DeckReviewEntity(_tmpDeckId,_tmpLastCompletedOn,_tmpNextReviewDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds its SQL at run time because the IN list needs one ? per deck id. A card is kept when
   * allDecks is true or its deck is listed, and when difficultOnly is false or the card needs
   * reinforcement. Rows come back sorted by flashcard id.
   */
  public override suspend fun selectionCandidates(
    deckIds: List<String>,
    allDecks: Boolean,
    difficultOnly: Boolean,
  ): List<SelectionRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The leading ? receives allDecks as 1 or 0; when it is 1 the OR is already true, so the deck
    // list has no effect even though its ids are still bound.
    _stringBuilder.append("SELECT f.id, f.deckId, r.difficultyScore, r.nextReviewDate, r.createdOn, f.createdAt FROM flashcards f JOIN review_states r ON r.flashcardId=f.id WHERE (? OR f.deckId IN (")
    val _inputSize: Int = deckIds.size
    // appendPlaceholders writes one ? per id, separated by commas: two ids give IN (?,?). With an
    // empty list the SQL reads IN (), which SQLite treats as an empty set, so with allDecks false
    // no row matches.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")) AND (NOT ")
    // NOT ? with difficultOnly bound as 0 evaluates true and lets every card through; bound as 1,
    // only rows with needsReinforcement=1 pass.
    _stringBuilder.append("?")
    _stringBuilder.append(" OR r.needsReinforcement=1) ORDER BY f.id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter numbers traced for deckIds [a, b]: allDecks at 1, a at 2, b at 3,
        // difficultOnly at 2 + 2 = 4. For an empty list the loop binds nothing and difficultOnly
        // lands at 2.
        var _argIndex: Int = 1
        val _tmp: Int = if (allDecks) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        for (_item: String in deckIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Setting the index from the list size puts the final parameter after the last placeholder
        // no matter where the loop stopped.
        _argIndex = 2 + _inputSize
        val _tmp_1: Int = if (difficultOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        val _result: MutableList<SelectionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SelectionRow
          val _tmpId: String
          // Columns are read by position 0 to 5, matching the SELECT list: id, deckId,
          // difficultyScore, nextReviewDate, createdOn, createdAt; reordering that list means
          // changing these indices too.
          _tmpId = _stmt.getText(0)
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(1)
          val _tmpScore: Double
          _tmpScore = _stmt.getDouble(2)
          val _tmpNextReviewDate: String
          _tmpNextReviewDate = _stmt.getText(3)
          val _tmpCreatedOn: String
          _tmpCreatedOn = _stmt.getText(4)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(5)
          _item_1 = SelectionRow(_tmpId,_tmpDeckId,_tmpScore,_tmpNextReviewDate,_tmpCreatedOn,_tmpCreatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds cards that failed both their first and second scheduled attempt in the same session,
   * with the second attempt made on the given date. The self-join pairs each attempt-2 log (retry)
   * with the attempt-1 log for the same session and card (initial), and all mode and result
   * conditions must hold. Example: card x INCORRECT on attempt 1 and INCORRECT on attempt 2 with
   * reviewedOn equal to date is returned; CORRECT on either attempt excludes it. DISTINCT lists a
   * card once even when several sessions match.
   */
  public override suspend fun exhaustedScheduledFailuresOn(date: String): List<String> {
    val _sql: String = """
        |SELECT DISTINCT retry.originalCardId FROM review_logs retry
        |        JOIN review_logs initial ON initial.sessionId=retry.sessionId AND initial.originalCardId=retry.originalCardId AND initial.attemptNumber=1
        |        WHERE retry.mode='SCHEDULED' AND initial.mode='SCHEDULED' AND retry.attemptNumber=2
        |          AND initial.result='INCORRECT' AND retry.result='INCORRECT' AND retry.reviewedOn=?
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The date is matched for exact text equality against retry.reviewedOn, so it must be in
        // the same text form that the log insert stored.
        _stmt.bindText(1, date)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Produces one row per flashcard from its first-attempt logs only, because attemptNumber=1 is
   * part of the join. evaluations counts those logs; scheduledEvaluations counts the ones in
   * SCHEDULED mode whose session card recorded the flashcard's current deck; the two MAX columns
   * give the latest reviewedAt overall and among those scheduled ones. The LEFT JOINs keep cards
   * without logs, and COUNT(l.id) skips their NULL row, giving 0.
   */
  public override suspend fun exposures(): List<ExposureRow> {
    val _sql: String = """
        |SELECT f.id AS cardId, COUNT(l.id) AS evaluations, COALESCE(SUM(CASE WHEN l.mode='SCHEDULED' AND c.originalDeckId=f.deckId THEN 1 ELSE 0 END),0) AS scheduledEvaluations, MAX(l.reviewedAt) AS lastEvaluatedAt, MAX(CASE WHEN l.mode='SCHEDULED' AND c.originalDeckId=f.deckId THEN l.reviewedAt ELSE NULL END) AS lastScheduledAt FROM flashcards f LEFT JOIN review_logs l ON l.originalCardId=f.id AND l.attemptNumber=1 LEFT JOIN session_cards c ON c.sessionId=l.sessionId AND c.originalCardId=l.originalCardId GROUP BY f.id
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Example: a card with first attempts at reviewedAt 10 (SCHEDULED, session card on the
        // same deck) and 20 (a different mode) gives evaluations 2, scheduledEvaluations 1,
        // lastEvaluatedAt 20 and lastScheduledAt 10; a card never evaluated gives 0, 0, null,
        // null.
        val _result: MutableList<ExposureRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExposureRow
          val _tmpCardId: String
          _tmpCardId = _stmt.getText(0)
          val _tmpEvaluations: Long
          _tmpEvaluations = _stmt.getLong(1)
          val _tmpScheduledEvaluations: Long
          _tmpScheduledEvaluations = _stmt.getLong(2)
          // MAX over no matching log is NULL, so the last-evaluated times come back as null for a
          // card never evaluated or with no qualifying scheduled attempt.
          val _tmpLastEvaluatedAt: Long?
          if (_stmt.isNull(3)) {
            _tmpLastEvaluatedAt = null
          } else {
            _tmpLastEvaluatedAt = _stmt.getLong(3)
          }
          val _tmpLastScheduledAt: Long?
          if (_stmt.isNull(4)) {
            _tmpLastScheduledAt = null
          } else {
            _tmpLastScheduledAt = _stmt.getLong(4)
          }
          _item = ExposureRow(_tmpCardId,_tmpEvaluations,_tmpScheduledEvaluations,_tmpLastEvaluatedAt,_tmpLastScheduledAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the session holding preparedSlot 1. LIMIT 1 without ORDER BY means that if several rows
   * held that value, which one is returned is not fixed.
   */
  public override suspend fun prepared(): StudySessionEntity? {
    val _sql: String = "SELECT * FROM study_sessions WHERE preparedSlot=1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This set of session column lookups and the constructor call below appear in seven
        // methods: prepared, latestResult, openSession, observeOpenSession, observeLatestResult,
        // session and observeSession; a column added to study_sessions needs a lookup and an
        // argument in each of them.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            // activeSlot, cardLimit, deckReviewDays and preparedSlot are stored as integers and
            // narrowed with toInt(), which keeps only the low 32 bits of a value outside the Int
            // range.
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          // Seventeen positional arguments in the same order as the insert adapter's column list,
          // so a new field has to be placed consistently in both.
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * Picks the most recently finished session that holds no active slot and whose status is not
   * 'PREPARED'. Sorting is by finishedAt descending, where SQLite puts NULL last, then by id
   * ascending to break ties. Example: sessions finished at 100 and 200 plus an unfinished one
   * return the session finished at 200; if only the unfinished one qualifies, that one is
   * returned.
   */
  public override suspend fun latestResult(): StudySessionEntity? {
    val _sql: String = "SELECT * FROM study_sessions WHERE activeSlot IS NULL AND status NOT IN ('PREPARED') ORDER BY finishedAt DESC, id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * For each deck, counts cards whose nextReviewDate is at or before date (compared as text) and
   * cards whose needsReinforcement is nonzero. Because of the inner join, a deck with no
   * flashcards, or whose flashcards all lack a review_states row, produces no row at all. Example:
   * three joined cards dated before, equal to and after date, one of them flagged, give dueCount 2
   * and difficultCount 1.
   */
  public override suspend fun counts(date: String): List<DeckStudyCounts> {
    val _sql: String = "SELECT f.deckId, SUM(CASE WHEN r.nextReviewDate<=? THEN 1 ELSE 0 END) AS dueCount, SUM(CASE WHEN r.needsReinforcement THEN 1 ELSE 0 END) AS difficultCount FROM flashcards f JOIN review_states r ON r.flashcardId=f.id GROUP BY f.deckId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The one ? in the SQL is the date used for the due test.
        _stmt.bindText(1, date)
        val _result: MutableList<DeckStudyCounts> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeckStudyCounts
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(0)
          val _tmpDueCount: Int
          // Each CASE yields 0 or 1 and every group has at least one row, so the sums are never
          // NULL; they are narrowed to Int.
          _tmpDueCount = _stmt.getLong(1).toInt()
          val _tmpDifficultCount: Int
          _tmpDifficultCount = _stmt.getLong(2).toInt()
          _item = DeckStudyCounts(_tmpDeckId,_tmpDueCount,_tmpDifficultCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Anti-join: the LEFT JOIN keeps every flashcard and r.flashcardId IS NULL keeps only those with
   * no review_states row. Passing each result to initialize creates its state, and the IGNORE
   * there means a card that gained a state after this query does not make initialize fail.
   */
  public override suspend fun uninitializedCards(): List<FlashcardEntity> {
    val _sql: String = "SELECT f.* FROM flashcards f LEFT JOIN review_states r ON r.flashcardId=f.id WHERE r.flashcardId IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _columnIndexOfFrontText: Int = getColumnIndexOrThrow(_stmt, "frontText")
        val _columnIndexOfNormalizedFront: Int = getColumnIndexOrThrow(_stmt, "normalizedFront")
        val _columnIndexOfBackText: Int = getColumnIndexOrThrow(_stmt, "backText")
        val _columnIndexOfExamples: Int = getColumnIndexOrThrow(_stmt, "examples")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FlashcardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FlashcardEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpNormalizedFront: String
          _tmpNormalizedFront = _stmt.getText(_columnIndexOfNormalizedFront)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmpExamples: List<String>
          val _tmp: String
          // flashcards.examples is decoded with the same converter that encodes
          // session_cards.examples.
          _tmp = _stmt.getText(_columnIndexOfExamples)
          _tmpExamples = __exampleConverters.decode(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = FlashcardEntity(_tmpId,_tmpDeckId,_tmpFrontText,_tmpNormalizedFront,_tmpBackText,_tmpExamples,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the state for one flashcard, or null when initialize has not yet stored one.
   */
  public override suspend fun state(id: String): ReviewStateEntity? {
    val _sql: String = "SELECT * FROM review_states WHERE flashcardId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _columnIndexOfFlashcardId: Int = getColumnIndexOrThrow(_stmt, "flashcardId")
        val _columnIndexOfCreatedOn: Int = getColumnIndexOrThrow(_stmt, "createdOn")
        val _columnIndexOfNextReviewDate: Int = getColumnIndexOrThrow(_stmt, "nextReviewDate")
        val _columnIndexOfMasteryStep: Int = getColumnIndexOrThrow(_stmt, "masteryStep")
        val _columnIndexOfTotalScheduledCorrect: Int = getColumnIndexOrThrow(_stmt, "totalScheduledCorrect")
        val _columnIndexOfTotalScheduledFailed: Int = getColumnIndexOrThrow(_stmt, "totalScheduledFailed")
        val _columnIndexOfConsecutiveSuccesses: Int = getColumnIndexOrThrow(_stmt, "consecutiveSuccesses")
        val _columnIndexOfRecentScheduledResults: Int = getColumnIndexOrThrow(_stmt, "recentScheduledResults")
        val _columnIndexOfLastScheduledReviewDate: Int = getColumnIndexOrThrow(_stmt, "lastScheduledReviewDate")
        val _columnIndexOfLastMasteryAdvanceDate: Int = getColumnIndexOrThrow(_stmt, "lastMasteryAdvanceDate")
        val _columnIndexOfDifficultyScore: Int = getColumnIndexOrThrow(_stmt, "difficultyScore")
        val _columnIndexOfNeedsReinforcement: Int = getColumnIndexOrThrow(_stmt, "needsReinforcement")
        val _result: ReviewStateEntity?
        if (_stmt.step()) {
          val _tmpFlashcardId: String
          _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          val _tmpCreatedOn: String
          _tmpCreatedOn = _stmt.getText(_columnIndexOfCreatedOn)
          val _tmpNextReviewDate: String
          _tmpNextReviewDate = _stmt.getText(_columnIndexOfNextReviewDate)
          val _tmpMasteryStep: Int
          _tmpMasteryStep = _stmt.getLong(_columnIndexOfMasteryStep).toInt()
          val _tmpTotalScheduledCorrect: Long
          _tmpTotalScheduledCorrect = _stmt.getLong(_columnIndexOfTotalScheduledCorrect)
          val _tmpTotalScheduledFailed: Long
          _tmpTotalScheduledFailed = _stmt.getLong(_columnIndexOfTotalScheduledFailed)
          val _tmpConsecutiveSuccesses: Long
          _tmpConsecutiveSuccesses = _stmt.getLong(_columnIndexOfConsecutiveSuccesses)
          val _tmpRecentScheduledResults: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRecentScheduledResults)
          // Decoded with the instance that encoded the list in the review-state adapters.
          _tmpRecentScheduledResults = __exampleConverters.decode(_tmp)
          val _tmpLastScheduledReviewDate: String?
          if (_stmt.isNull(_columnIndexOfLastScheduledReviewDate)) {
            _tmpLastScheduledReviewDate = null
          } else {
            _tmpLastScheduledReviewDate = _stmt.getText(_columnIndexOfLastScheduledReviewDate)
          }
          val _tmpLastMasteryAdvanceDate: String?
          if (_stmt.isNull(_columnIndexOfLastMasteryAdvanceDate)) {
            _tmpLastMasteryAdvanceDate = null
          } else {
            _tmpLastMasteryAdvanceDate = _stmt.getText(_columnIndexOfLastMasteryAdvanceDate)
          }
          val _tmpDifficultyScore: Double
          _tmpDifficultyScore = _stmt.getDouble(_columnIndexOfDifficultyScore)
          val _tmpNeedsReinforcement: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfNeedsReinforcement).toInt()
          // Any nonzero stored value reads as true, so a stored 2 would also come back as true.
          _tmpNeedsReinforcement = _tmp_1 != 0
          _result = ReviewStateEntity(_tmpFlashcardId,_tmpCreatedOn,_tmpNextReviewDate,_tmpMasteryStep,_tmpTotalScheduledCorrect,_tmpTotalScheduledFailed,_tmpConsecutiveSuccesses,_tmpRecentScheduledResults,_tmpLastScheduledReviewDate,_tmpLastMasteryAdvanceDate,_tmpDifficultyScore,_tmpNeedsReinforcement)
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
   * Same query as counts, returned as a Flow that runs again when flashcards or review_states
   * change. The date is bound when the flow is built, so a long-lived collector keeps counting
   * against that date; counting against a later date needs a new call.
   */
  public override fun observeCounts(date: String): Flow<List<DeckStudyCounts>> {
    val _sql: String = "SELECT f.deckId, SUM(CASE WHEN r.nextReviewDate<=? THEN 1 ELSE 0 END) AS dueCount, SUM(CASE WHEN r.needsReinforcement THEN 1 ELSE 0 END) AS difficultCount FROM flashcards f JOIN review_states r ON r.flashcardId=f.id GROUP BY f.deckId"
    return createFlow(__db, false, arrayOf<String>("flashcards", "review_states")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, date)
        val _result: MutableList<DeckStudyCounts> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeckStudyCounts
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(0)
          val _tmpDueCount: Int
          _tmpDueCount = _stmt.getLong(1).toInt()
          val _tmpDifficultCount: Int
          _tmpDifficultCount = _stmt.getLong(2).toInt()
          _item = DeckStudyCounts(_tmpDeckId,_tmpDueCount,_tmpDifficultCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns full flashcard rows that pass three filters: deck (allDecks, or deckId in the list),
   * due (free, or nextReviewDate at or before date) and difficulty (difficultOnly false, or
   * needsReinforcement=1). Order is nextReviewDate, then createdAt, then id, so the earliest-due
   * cards come first and ties always resolve the same way.
   */
  public override suspend fun candidates(
    deckIds: List<String>,
    allDecks: Boolean,
    free: Boolean,
    difficultOnly: Boolean,
    date: String,
  ): List<FlashcardEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT f.* FROM flashcards f JOIN review_states r ON r.flashcardId=f.id WHERE (? OR f.deckId IN (")
    val _inputSize: Int = deckIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")) AND (")
    _stringBuilder.append("?")
    // With free bound as 1 the date test is skipped; with 0 only cards due by date remain. The
    // comparison is between text values, so it follows string order.
    _stringBuilder.append(" OR r.nextReviewDate<=")
    _stringBuilder.append("?")
    _stringBuilder.append(") AND (NOT ")
    _stringBuilder.append("?")
    _stringBuilder.append(" OR r.needsReinforcement=1) ORDER BY r.nextReviewDate, f.createdAt, f.id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter numbers traced for deckIds [a, b]: allDecks 1, a 2, b 3, free 2 + 2 = 4, date
        // 3 + 2 = 5, difficultOnly 4 + 2 = 6. With an empty list the same formulas give free 2,
        // date 3 and difficultOnly 4.
        var _argIndex: Int = 1
        val _tmp: Int = if (allDecks) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        for (_item: String in deckIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 2 + _inputSize
        val _tmp_1: Int = if (free) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3 + _inputSize
        _stmt.bindText(_argIndex, date)
        _argIndex = 4 + _inputSize
        val _tmp_2: Int = if (difficultOnly) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeckId: Int = getColumnIndexOrThrow(_stmt, "deckId")
        val _columnIndexOfFrontText: Int = getColumnIndexOrThrow(_stmt, "frontText")
        val _columnIndexOfNormalizedFront: Int = getColumnIndexOrThrow(_stmt, "normalizedFront")
        val _columnIndexOfBackText: Int = getColumnIndexOrThrow(_stmt, "backText")
        val _columnIndexOfExamples: Int = getColumnIndexOrThrow(_stmt, "examples")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FlashcardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: FlashcardEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDeckId: String
          _tmpDeckId = _stmt.getText(_columnIndexOfDeckId)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpNormalizedFront: String
          _tmpNormalizedFront = _stmt.getText(_columnIndexOfNormalizedFront)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmpExamples: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfExamples)
          _tmpExamples = __exampleConverters.decode(_tmp_3)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = FlashcardEntity(_tmpId,_tmpDeckId,_tmpFrontText,_tmpNormalizedFront,_tmpBackText,_tmpExamples,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the session in activeSlot 1, or null. Only one row is read, and LIMIT 1 sets no order
   * if several rows share the slot.
   */
  public override suspend fun openSession(): StudySessionEntity? {
    val _sql: String = "SELECT * FROM study_sessions WHERE activeSlot=1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * Flow form of openSession; it runs again on every change to study_sessions, including writes to
   * other sessions, and emits null once no row has activeSlot 1.
   */
  public override fun observeOpenSession(): Flow<StudySessionEntity?> {
    val _sql: String = "SELECT * FROM study_sessions WHERE activeSlot=1 LIMIT 1"
    return createFlow(__db, false, arrayOf<String>("study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * Same selection as latestResult, written as status!='PREPARED' instead of NOT IN ('PREPARED');
   * both exclude rows whose status is 'PREPARED' or NULL, so the two pick the same session.
   */
  public override fun observeLatestResult(): Flow<StudySessionEntity?> {
    val _sql: String = "SELECT * FROM study_sessions WHERE activeSlot IS NULL AND status!='PREPARED' ORDER BY finishedAt DESC, id LIMIT 1"
    return createFlow(__db, false, arrayOf<String>("study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * Looks up one session by id; null when the id is unknown, including after discardPrepared has
   * deleted it.
   */
  public override suspend fun session(id: String): StudySessionEntity? {
    val _sql: String = "SELECT * FROM study_sessions WHERE id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * Watches study_sessions as a whole, so the query runs again after a write to any session, not
   * only this id; each run still returns this session or null.
   */
  public override fun observeSession(id: String): Flow<StudySessionEntity?> {
    val _sql: String = "SELECT * FROM study_sessions WHERE id=?"
    return createFlow(__db, false, arrayOf<String>("study_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfSeed: Int = getColumnIndexOrThrow(_stmt, "seed")
        val _columnIndexOfActiveSlot: Int = getColumnIndexOrThrow(_stmt, "activeSlot")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfChoicePoolJson: Int = getColumnIndexOrThrow(_stmt, "choicePoolJson")
        val _columnIndexOfContext: Int = getColumnIndexOrThrow(_stmt, "context")
        val _columnIndexOfSelectionDate: Int = getColumnIndexOrThrow(_stmt, "selectionDate")
        val _columnIndexOfCardLimit: Int = getColumnIndexOrThrow(_stmt, "cardLimit")
        val _columnIndexOfDeckReviewDays: Int = getColumnIndexOrThrow(_stmt, "deckReviewDays")
        val _columnIndexOfScopeDeckId: Int = getColumnIndexOrThrow(_stmt, "scopeDeckId")
        val _columnIndexOfPreparedSlot: Int = getColumnIndexOrThrow(_stmt, "preparedSlot")
        val _result: StudySessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAt)) {
            _tmpFinishedAt = null
          } else {
            _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          }
          val _tmpSeed: Long
          _tmpSeed = _stmt.getLong(_columnIndexOfSeed)
          val _tmpActiveSlot: Int?
          if (_stmt.isNull(_columnIndexOfActiveSlot)) {
            _tmpActiveSlot = null
          } else {
            _tmpActiveSlot = _stmt.getLong(_columnIndexOfActiveSlot).toInt()
          }
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpChoicePoolJson: String
          _tmpChoicePoolJson = _stmt.getText(_columnIndexOfChoicePoolJson)
          val _tmpContext: String
          _tmpContext = _stmt.getText(_columnIndexOfContext)
          val _tmpSelectionDate: String?
          if (_stmt.isNull(_columnIndexOfSelectionDate)) {
            _tmpSelectionDate = null
          } else {
            _tmpSelectionDate = _stmt.getText(_columnIndexOfSelectionDate)
          }
          val _tmpCardLimit: Int
          _tmpCardLimit = _stmt.getLong(_columnIndexOfCardLimit).toInt()
          val _tmpDeckReviewDays: Int
          _tmpDeckReviewDays = _stmt.getLong(_columnIndexOfDeckReviewDays).toInt()
          val _tmpScopeDeckId: String?
          if (_stmt.isNull(_columnIndexOfScopeDeckId)) {
            _tmpScopeDeckId = null
          } else {
            _tmpScopeDeckId = _stmt.getText(_columnIndexOfScopeDeckId)
          }
          val _tmpPreparedSlot: Int?
          if (_stmt.isNull(_columnIndexOfPreparedSlot)) {
            _tmpPreparedSlot = null
          } else {
            _tmpPreparedSlot = _stmt.getLong(_columnIndexOfPreparedSlot).toInt()
          }
          _result = StudySessionEntity(_tmpId,_tmpMode,_tmpStatus,_tmpProfile,_tmpZoneId,_tmpStartedAt,_tmpFinishedAt,_tmpSeed,_tmpActiveSlot,_tmpEvaluationMethod,_tmpChoicePoolJson,_tmpContext,_tmpSelectionDate,_tmpCardLimit,_tmpDeckReviewDays,_tmpScopeDeckId,_tmpPreparedSlot)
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
   * Emits a row count that acts as a change signal for one session, running again when any of the
   * four joined tables changes. The count is the number of joined rows, each card paired with its
   * logs and questions. Example: cards A and B, A with two logs and one question, B with none,
   * give 2 × 1 + 1 = 3. An unknown id still yields one row from COUNT(*), with value 0.
   */
  public override fun observeChanges(id: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM study_sessions s LEFT JOIN session_cards c ON c.sessionId=s.id LEFT JOIN review_logs l ON l.sessionId=s.id AND l.originalCardId=c.originalCardId LEFT JOIN study_questions q ON q.sessionId=s.id AND q.originalCardId=c.originalCardId WHERE s.id=?"
    return createFlow(__db, false, arrayOf<String>("study_sessions", "session_cards", "review_logs", "study_questions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Fetches one question by session, card and attempt; null if no such row exists.
   */
  public override suspend fun question(
    sessionId: String,
    cardId: String,
    attempt: Int,
  ): StudyQuestionEntity? {
    val _sql: String = "SELECT * FROM study_questions WHERE sessionId=? AND originalCardId=? AND attemptNumber=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        _stmt.bindText(2, cardId)
        // attempt is widened to Long, the form in which attemptNumber was bound on insert.
        _stmt.bindLong(3, attempt.toLong())
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectOptionId: Int = getColumnIndexOrThrow(_stmt, "correctOptionId")
        val _columnIndexOfSelectedOptionId: Int = getColumnIndexOrThrow(_stmt, "selectedOptionId")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfContinued: Int = getColumnIndexOrThrow(_stmt, "continued")
        val _result: StudyQuestionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectOptionId: String?
          if (_stmt.isNull(_columnIndexOfCorrectOptionId)) {
            _tmpCorrectOptionId = null
          } else {
            _tmpCorrectOptionId = _stmt.getText(_columnIndexOfCorrectOptionId)
          }
          val _tmpSelectedOptionId: String?
          if (_stmt.isNull(_columnIndexOfSelectedOptionId)) {
            _tmpSelectedOptionId = null
          } else {
            _tmpSelectedOptionId = _stmt.getText(_columnIndexOfSelectedOptionId)
          }
          val _tmpResult: String?
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult)
          }
          val _tmpContinued: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfContinued).toInt()
          _tmpContinued = _tmp != 0
          _result = StudyQuestionEntity(_tmpSessionId,_tmpOriginalCardId,_tmpAttemptNumber,_tmpEvaluationMethod,_tmpOptionsJson,_tmpCorrectOptionId,_tmpSelectedOptionId,_tmpResult,_tmpContinued)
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
   * Returns a multiple-choice question of the session that has a result but has not been
   * continued. Only the first match is read and no ORDER BY is given, so with several pending rows
   * any one of them may come back.
   */
  public override suspend fun pendingFeedback(sessionId: String): StudyQuestionEntity? {
    val _sql: String = "SELECT * FROM study_questions WHERE sessionId=? AND evaluationMethod='MULTIPLE_CHOICE' AND result IS NOT NULL AND continued=0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfOptionsJson: Int = getColumnIndexOrThrow(_stmt, "optionsJson")
        val _columnIndexOfCorrectOptionId: Int = getColumnIndexOrThrow(_stmt, "correctOptionId")
        val _columnIndexOfSelectedOptionId: Int = getColumnIndexOrThrow(_stmt, "selectedOptionId")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfContinued: Int = getColumnIndexOrThrow(_stmt, "continued")
        val _result: StudyQuestionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpCorrectOptionId: String?
          if (_stmt.isNull(_columnIndexOfCorrectOptionId)) {
            _tmpCorrectOptionId = null
          } else {
            _tmpCorrectOptionId = _stmt.getText(_columnIndexOfCorrectOptionId)
          }
          val _tmpSelectedOptionId: String?
          if (_stmt.isNull(_columnIndexOfSelectedOptionId)) {
            _tmpSelectedOptionId = null
          } else {
            _tmpSelectedOptionId = _stmt.getText(_columnIndexOfSelectedOptionId)
          }
          val _tmpResult: String?
          if (_stmt.isNull(_columnIndexOfResult)) {
            _tmpResult = null
          } else {
            _tmpResult = _stmt.getText(_columnIndexOfResult)
          }
          val _tmpContinued: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfContinued).toInt()
          _tmpContinued = _tmp != 0
          _result = StudyQuestionEntity(_tmpSessionId,_tmpOriginalCardId,_tmpAttemptNumber,_tmpEvaluationMethod,_tmpOptionsJson,_tmpCorrectOptionId,_tmpSelectedOptionId,_tmpResult,_tmpContinued)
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
   * Lists a session's cards in queuePosition order; cards with equal positions have no defined
   * order, and an unknown session gives an empty list.
   */
  public override suspend fun cards(sessionId: String): List<SessionCardEntity> {
    val _sql: String = "SELECT * FROM session_cards WHERE sessionId=? ORDER BY queuePosition"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfFlashcardId: Int = getColumnIndexOrThrow(_stmt, "flashcardId")
        val _columnIndexOfOriginalPosition: Int = getColumnIndexOrThrow(_stmt, "originalPosition")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfFrontText: Int = getColumnIndexOrThrow(_stmt, "frontText")
        val _columnIndexOfBackText: Int = getColumnIndexOrThrow(_stmt, "backText")
        val _columnIndexOfExamples: Int = getColumnIndexOrThrow(_stmt, "examples")
        val _columnIndexOfAttemptsCompleted: Int = getColumnIndexOrThrow(_stmt, "attemptsCompleted")
        val _columnIndexOfFirstResult: Int = getColumnIndexOrThrow(_stmt, "firstResult")
        val _columnIndexOfFirstAttemptOn: Int = getColumnIndexOrThrow(_stmt, "firstAttemptOn")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "lastResult")
        val _columnIndexOfRevealed: Int = getColumnIndexOrThrow(_stmt, "revealed")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfOriginalDeckId: Int = getColumnIndexOrThrow(_stmt, "originalDeckId")
        val _result: MutableList<SessionCardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionCardEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpFlashcardId: String?
          if (_stmt.isNull(_columnIndexOfFlashcardId)) {
            _tmpFlashcardId = null
          } else {
            _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          }
          val _tmpOriginalPosition: Int
          _tmpOriginalPosition = _stmt.getLong(_columnIndexOfOriginalPosition).toInt()
          // queuePosition is read as a Long while originalPosition is narrowed to Int, matching
          // the types the adapters bind from.
          val _tmpQueuePosition: Long
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmpExamples: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfExamples)
          _tmpExamples = __exampleConverters.decode(_tmp)
          val _tmpAttemptsCompleted: Int
          _tmpAttemptsCompleted = _stmt.getLong(_columnIndexOfAttemptsCompleted).toInt()
          val _tmpFirstResult: String?
          if (_stmt.isNull(_columnIndexOfFirstResult)) {
            _tmpFirstResult = null
          } else {
            _tmpFirstResult = _stmt.getText(_columnIndexOfFirstResult)
          }
          val _tmpFirstAttemptOn: String?
          if (_stmt.isNull(_columnIndexOfFirstAttemptOn)) {
            _tmpFirstAttemptOn = null
          } else {
            _tmpFirstAttemptOn = _stmt.getText(_columnIndexOfFirstAttemptOn)
          }
          val _tmpLastResult: String?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmpLastResult = null
          } else {
            _tmpLastResult = _stmt.getText(_columnIndexOfLastResult)
          }
          val _tmpRevealed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRevealed).toInt()
          _tmpRevealed = _tmp_1 != 0
          val _tmpFinished: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp_2 != 0
          val _tmpOriginalDeckId: String?
          if (_stmt.isNull(_columnIndexOfOriginalDeckId)) {
            _tmpOriginalDeckId = null
          } else {
            _tmpOriginalDeckId = _stmt.getText(_columnIndexOfOriginalDeckId)
          }
          _item = SessionCardEntity(_tmpSessionId,_tmpOriginalCardId,_tmpFlashcardId,_tmpOriginalPosition,_tmpQueuePosition,_tmpFrontText,_tmpBackText,_tmpExamples,_tmpAttemptsCompleted,_tmpFirstResult,_tmpFirstAttemptOn,_tmpLastResult,_tmpRevealed,_tmpFinished,_tmpOriginalDeckId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches only session_cards, so a change to the session row alone does not make this query run
   * again; observeChanges also covers study_sessions, review_logs and study_questions.
   */
  public override fun observeCards(sessionId: String): Flow<List<SessionCardEntity>> {
    val _sql: String = "SELECT * FROM session_cards WHERE sessionId=? ORDER BY queuePosition"
    return createFlow(__db, false, arrayOf<String>("session_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfFlashcardId: Int = getColumnIndexOrThrow(_stmt, "flashcardId")
        val _columnIndexOfOriginalPosition: Int = getColumnIndexOrThrow(_stmt, "originalPosition")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfFrontText: Int = getColumnIndexOrThrow(_stmt, "frontText")
        val _columnIndexOfBackText: Int = getColumnIndexOrThrow(_stmt, "backText")
        val _columnIndexOfExamples: Int = getColumnIndexOrThrow(_stmt, "examples")
        val _columnIndexOfAttemptsCompleted: Int = getColumnIndexOrThrow(_stmt, "attemptsCompleted")
        val _columnIndexOfFirstResult: Int = getColumnIndexOrThrow(_stmt, "firstResult")
        val _columnIndexOfFirstAttemptOn: Int = getColumnIndexOrThrow(_stmt, "firstAttemptOn")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "lastResult")
        val _columnIndexOfRevealed: Int = getColumnIndexOrThrow(_stmt, "revealed")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfOriginalDeckId: Int = getColumnIndexOrThrow(_stmt, "originalDeckId")
        val _result: MutableList<SessionCardEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionCardEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpFlashcardId: String?
          if (_stmt.isNull(_columnIndexOfFlashcardId)) {
            _tmpFlashcardId = null
          } else {
            _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          }
          val _tmpOriginalPosition: Int
          _tmpOriginalPosition = _stmt.getLong(_columnIndexOfOriginalPosition).toInt()
          val _tmpQueuePosition: Long
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmpExamples: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfExamples)
          _tmpExamples = __exampleConverters.decode(_tmp)
          val _tmpAttemptsCompleted: Int
          _tmpAttemptsCompleted = _stmt.getLong(_columnIndexOfAttemptsCompleted).toInt()
          val _tmpFirstResult: String?
          if (_stmt.isNull(_columnIndexOfFirstResult)) {
            _tmpFirstResult = null
          } else {
            _tmpFirstResult = _stmt.getText(_columnIndexOfFirstResult)
          }
          val _tmpFirstAttemptOn: String?
          if (_stmt.isNull(_columnIndexOfFirstAttemptOn)) {
            _tmpFirstAttemptOn = null
          } else {
            _tmpFirstAttemptOn = _stmt.getText(_columnIndexOfFirstAttemptOn)
          }
          val _tmpLastResult: String?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmpLastResult = null
          } else {
            _tmpLastResult = _stmt.getText(_columnIndexOfLastResult)
          }
          val _tmpRevealed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRevealed).toInt()
          _tmpRevealed = _tmp_1 != 0
          val _tmpFinished: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp_2 != 0
          val _tmpOriginalDeckId: String?
          if (_stmt.isNull(_columnIndexOfOriginalDeckId)) {
            _tmpOriginalDeckId = null
          } else {
            _tmpOriginalDeckId = _stmt.getText(_columnIndexOfOriginalDeckId)
          }
          _item = SessionCardEntity(_tmpSessionId,_tmpOriginalCardId,_tmpFlashcardId,_tmpOriginalPosition,_tmpQueuePosition,_tmpFrontText,_tmpBackText,_tmpExamples,_tmpAttemptsCompleted,_tmpFirstResult,_tmpFirstAttemptOn,_tmpLastResult,_tmpRevealed,_tmpFinished,_tmpOriginalDeckId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one card of a session by originalCardId, the same key pair that updateCard and
   * removeParticipant match on; null when absent.
   */
  public override suspend fun card(sessionId: String, cardId: String): SessionCardEntity? {
    val _sql: String = "SELECT * FROM session_cards WHERE sessionId=? AND originalCardId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        _stmt.bindText(2, cardId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfFlashcardId: Int = getColumnIndexOrThrow(_stmt, "flashcardId")
        val _columnIndexOfOriginalPosition: Int = getColumnIndexOrThrow(_stmt, "originalPosition")
        val _columnIndexOfQueuePosition: Int = getColumnIndexOrThrow(_stmt, "queuePosition")
        val _columnIndexOfFrontText: Int = getColumnIndexOrThrow(_stmt, "frontText")
        val _columnIndexOfBackText: Int = getColumnIndexOrThrow(_stmt, "backText")
        val _columnIndexOfExamples: Int = getColumnIndexOrThrow(_stmt, "examples")
        val _columnIndexOfAttemptsCompleted: Int = getColumnIndexOrThrow(_stmt, "attemptsCompleted")
        val _columnIndexOfFirstResult: Int = getColumnIndexOrThrow(_stmt, "firstResult")
        val _columnIndexOfFirstAttemptOn: Int = getColumnIndexOrThrow(_stmt, "firstAttemptOn")
        val _columnIndexOfLastResult: Int = getColumnIndexOrThrow(_stmt, "lastResult")
        val _columnIndexOfRevealed: Int = getColumnIndexOrThrow(_stmt, "revealed")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfOriginalDeckId: Int = getColumnIndexOrThrow(_stmt, "originalDeckId")
        val _result: SessionCardEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpFlashcardId: String?
          if (_stmt.isNull(_columnIndexOfFlashcardId)) {
            _tmpFlashcardId = null
          } else {
            _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          }
          val _tmpOriginalPosition: Int
          _tmpOriginalPosition = _stmt.getLong(_columnIndexOfOriginalPosition).toInt()
          val _tmpQueuePosition: Long
          _tmpQueuePosition = _stmt.getLong(_columnIndexOfQueuePosition)
          val _tmpFrontText: String
          _tmpFrontText = _stmt.getText(_columnIndexOfFrontText)
          val _tmpBackText: String
          _tmpBackText = _stmt.getText(_columnIndexOfBackText)
          val _tmpExamples: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfExamples)
          _tmpExamples = __exampleConverters.decode(_tmp)
          val _tmpAttemptsCompleted: Int
          _tmpAttemptsCompleted = _stmt.getLong(_columnIndexOfAttemptsCompleted).toInt()
          val _tmpFirstResult: String?
          if (_stmt.isNull(_columnIndexOfFirstResult)) {
            _tmpFirstResult = null
          } else {
            _tmpFirstResult = _stmt.getText(_columnIndexOfFirstResult)
          }
          val _tmpFirstAttemptOn: String?
          if (_stmt.isNull(_columnIndexOfFirstAttemptOn)) {
            _tmpFirstAttemptOn = null
          } else {
            _tmpFirstAttemptOn = _stmt.getText(_columnIndexOfFirstAttemptOn)
          }
          val _tmpLastResult: String?
          if (_stmt.isNull(_columnIndexOfLastResult)) {
            _tmpLastResult = null
          } else {
            _tmpLastResult = _stmt.getText(_columnIndexOfLastResult)
          }
          val _tmpRevealed: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRevealed).toInt()
          _tmpRevealed = _tmp_1 != 0
          val _tmpFinished: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp_2 != 0
          val _tmpOriginalDeckId: String?
          if (_stmt.isNull(_columnIndexOfOriginalDeckId)) {
            _tmpOriginalDeckId = null
          } else {
            _tmpOriginalDeckId = _stmt.getText(_columnIndexOfOriginalDeckId)
          }
          _result = SessionCardEntity(_tmpSessionId,_tmpOriginalCardId,_tmpFlashcardId,_tmpOriginalPosition,_tmpQueuePosition,_tmpFrontText,_tmpBackText,_tmpExamples,_tmpAttemptsCompleted,_tmpFirstResult,_tmpFirstAttemptOn,_tmpLastResult,_tmpRevealed,_tmpFinished,_tmpOriginalDeckId)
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
   * Fetches the log for one attempt. result is read with getText and no null check, in line with
   * the log insert adapter always binding it as text.
   */
  public override suspend fun answer(
    sessionId: String,
    cardId: String,
    attempt: Int,
  ): ReviewLogEntity? {
    val _sql: String = "SELECT * FROM review_logs WHERE sessionId=? AND originalCardId=? AND attemptNumber=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        _stmt.bindText(2, cardId)
        _stmt.bindLong(3, attempt.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfFlashcardId: Int = getColumnIndexOrThrow(_stmt, "flashcardId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewedAt")
        val _columnIndexOfReviewedOn: Int = getColumnIndexOrThrow(_stmt, "reviewedOn")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfSelectedOptionId: Int = getColumnIndexOrThrow(_stmt, "selectedOptionId")
        val _result: ReviewLogEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpFlashcardId: String?
          if (_stmt.isNull(_columnIndexOfFlashcardId)) {
            _tmpFlashcardId = null
          } else {
            _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          }
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpReviewedAt: Long
          _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          val _tmpReviewedOn: String
          _tmpReviewedOn = _stmt.getText(_columnIndexOfReviewedOn)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpSelectedOptionId: String?
          if (_stmt.isNull(_columnIndexOfSelectedOptionId)) {
            _tmpSelectedOptionId = null
          } else {
            _tmpSelectedOptionId = _stmt.getText(_columnIndexOfSelectedOptionId)
          }
          _result = ReviewLogEntity(_tmpId,_tmpSessionId,_tmpOriginalCardId,_tmpFlashcardId,_tmpMode,_tmpResult,_tmpAttemptNumber,_tmpReviewedAt,_tmpReviewedOn,_tmpZoneId,_tmpEvaluationMethod,_tmpSelectedOptionId)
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
   * All logs of a session in reviewedAt order, with id breaking ties so logs with equal times come
   * back in a fixed order.
   */
  public override suspend fun logs(sessionId: String): List<ReviewLogEntity> {
    val _sql: String = "SELECT * FROM review_logs WHERE sessionId=? ORDER BY reviewedAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfOriginalCardId: Int = getColumnIndexOrThrow(_stmt, "originalCardId")
        val _columnIndexOfFlashcardId: Int = getColumnIndexOrThrow(_stmt, "flashcardId")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfAttemptNumber: Int = getColumnIndexOrThrow(_stmt, "attemptNumber")
        val _columnIndexOfReviewedAt: Int = getColumnIndexOrThrow(_stmt, "reviewedAt")
        val _columnIndexOfReviewedOn: Int = getColumnIndexOrThrow(_stmt, "reviewedOn")
        val _columnIndexOfZoneId: Int = getColumnIndexOrThrow(_stmt, "zoneId")
        val _columnIndexOfEvaluationMethod: Int = getColumnIndexOrThrow(_stmt, "evaluationMethod")
        val _columnIndexOfSelectedOptionId: Int = getColumnIndexOrThrow(_stmt, "selectedOptionId")
        val _result: MutableList<ReviewLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpOriginalCardId: String
          _tmpOriginalCardId = _stmt.getText(_columnIndexOfOriginalCardId)
          val _tmpFlashcardId: String?
          if (_stmt.isNull(_columnIndexOfFlashcardId)) {
            _tmpFlashcardId = null
          } else {
            _tmpFlashcardId = _stmt.getText(_columnIndexOfFlashcardId)
          }
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpAttemptNumber: Int
          _tmpAttemptNumber = _stmt.getLong(_columnIndexOfAttemptNumber).toInt()
          val _tmpReviewedAt: Long
          _tmpReviewedAt = _stmt.getLong(_columnIndexOfReviewedAt)
          val _tmpReviewedOn: String
          _tmpReviewedOn = _stmt.getText(_columnIndexOfReviewedOn)
          val _tmpZoneId: String
          _tmpZoneId = _stmt.getText(_columnIndexOfZoneId)
          val _tmpEvaluationMethod: String
          _tmpEvaluationMethod = _stmt.getText(_columnIndexOfEvaluationMethod)
          val _tmpSelectedOptionId: String?
          if (_stmt.isNull(_columnIndexOfSelectedOptionId)) {
            _tmpSelectedOptionId = null
          } else {
            _tmpSelectedOptionId = _stmt.getText(_columnIndexOfSelectedOptionId)
          }
          _item = ReviewLogEntity(_tmpId,_tmpSessionId,_tmpOriginalCardId,_tmpFlashcardId,_tmpMode,_tmpResult,_tmpAttemptNumber,_tmpReviewedAt,_tmpReviewedOn,_tmpZoneId,_tmpEvaluationMethod,_tmpSelectedOptionId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the session_cards rows in sessions holding activeSlot 1 that refer to this flashcard
   * id. Example: the open session lists the card once and a finished session lists it again; only
   * the first row counts, giving 1.
   */
  public override suspend fun reservations(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM session_cards c JOIN study_sessions s ON s.id=c.sessionId WHERE s.activeSlot=1 AND c.flashcardId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Same count at deck level: cards of active sessions are joined to flashcards through
   * flashcardId and filtered on deckId. Rows with a NULL flashcardId, or whose flashcard no longer
   * exists, drop out of the inner join.
   */
  public override suspend fun deckReservations(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM session_cards c JOIN study_sessions s ON s.id=c.sessionId JOIN flashcards f ON f.id=c.flashcardId WHERE s.activeSlot=1 AND f.deckId=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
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
   * Deletes the session only while its status is 'PREPARED'; for any other status or an unknown id
   * nothing is removed and no error is raised. step() runs the DELETE once and its boolean result
   * is ignored.
   */
  public override suspend fun discardPrepared(id: String) {
    val _sql: String = "DELETE FROM study_sessions WHERE id=? AND status='PREPARED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the one card row matching the session and originalCardId; afterwards observeCards,
   * observeChanges and both reservation counts no longer see it.
   */
  public override suspend fun removeParticipant(sessionId: String, cardId: String) {
    val _sql: String = "DELETE FROM session_cards WHERE sessionId=? AND originalCardId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sessionId)
        _stmt.bindText(2, cardId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room reads this list for converters that have to be supplied to the database builder; it is
   * empty because ExampleConverters is constructed directly in this class.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
