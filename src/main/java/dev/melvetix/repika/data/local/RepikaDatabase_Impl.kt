/*
 * Gives Room the concrete database. It creates the schema on first open, checks it against
 * expectedTables after an open or a migration, lists the tables for change tracking and clearing,
 * and hands out one lazily built instance of each DAO. createAllTables writes the identity hash
 * into room_master_table, and later opens compare that stored hash with the one given to the open
 * delegate. expectedTables rebuilds every table, column, foreign key and index as Room TableInfo,
 * so every change to a CREATE statement has to be made there as well.
 */
package dev.melvetix.repika.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Hand-written in the shape of Room 2.7's generated code. createAllTables builds the same schema
 * that the migrations 1 to 2 to 3 to 4 leave behind, and onValidateSchema checks either against
 * the entities.
 */
public class RepikaDatabase_Impl : RepikaDatabase() {
  /**
   * Each DAO is built on first use and then reused, so every caller of deckDao gets the same
   * DeckDao_Impl over this database.
   */
  private val _deckDao: Lazy<DeckDao> = lazy { DeckDao_Impl(this) }

  private val _flashcardDao: Lazy<FlashcardDao> = lazy { FlashcardDao_Impl(this) }

  private val _studyDao: Lazy<StudyDao> = lazy { StudyDao_Impl(this) }

  private val _progressDao: Lazy<ProgressDao> = lazy { ProgressDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The arguments are the schema version and the identity hash, given twice as both the current
    // and the legacy hash. On open, Room compares them with the hash stored in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        // decks has no unique constraint on normalizedName, so the database itself accepts two
        // decks with the same normalized name.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `decks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `description` TEXT, `sourceLanguage` TEXT, `targetLanguage` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Deleting a deck cascades to its flashcards. index_flashcards_deckId serves lookups by
        // deckId and that cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `flashcards` (`id` TEXT NOT NULL, `deckId` TEXT NOT NULL, `frontText` TEXT NOT NULL, `normalizedFront` TEXT NOT NULL, `backText` TEXT NOT NULL, `examples` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`deckId`) REFERENCES `decks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_flashcards_deckId` ON `flashcards` (`deckId`)")
        // review_states holds at most one row per flashcard, keyed by flashcardId, and the row is
        // deleted with its card through the cascade. Dates are stored as TEXT.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_states` (`flashcardId` TEXT NOT NULL, `createdOn` TEXT NOT NULL, `nextReviewDate` TEXT NOT NULL, `masteryStep` INTEGER NOT NULL, `totalScheduledCorrect` INTEGER NOT NULL, `totalScheduledFailed` INTEGER NOT NULL, `consecutiveSuccesses` INTEGER NOT NULL, `recentScheduledResults` TEXT NOT NULL, `lastScheduledReviewDate` TEXT, `lastMasteryAdvanceDate` TEXT, `difficultyScore` REAL NOT NULL, `needsReinforcement` INTEGER NOT NULL, PRIMARY KEY(`flashcardId`), FOREIGN KEY(`flashcardId`) REFERENCES `flashcards`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_states_nextReviewDate` ON `review_states` (`nextReviewDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_states_needsReinforcement` ON `review_states` (`needsReinforcement`)")
        // deck_review_states holds at most one row per deck and is deleted with the deck.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `deck_review_states` (`deckId` TEXT NOT NULL, `lastCompletedOn` TEXT, `nextReviewDate` TEXT NOT NULL, PRIMARY KEY(`deckId`), FOREIGN KEY(`deckId`) REFERENCES `decks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_deck_review_states_nextReviewDate` ON `deck_review_states` (`nextReviewDate`)")
        // Each DEFAULT supplies a value when an insert leaves the column out, for example
        // cardLimit 20 and deckReviewDays 7. These defaults must match the defaultValue strings in
        // expectedTables exactly.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_sessions` (`id` TEXT NOT NULL, `mode` TEXT NOT NULL, `status` TEXT NOT NULL, `profile` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `seed` INTEGER NOT NULL, `activeSlot` INTEGER, `evaluationMethod` TEXT NOT NULL DEFAULT 'CLASSIC', `choicePoolJson` TEXT NOT NULL DEFAULT '[]', `context` TEXT NOT NULL DEFAULT 'LEGACY', `selectionDate` TEXT, `cardLimit` INTEGER NOT NULL DEFAULT 20, `deckReviewDays` INTEGER NOT NULL DEFAULT 7, `scopeDeckId` TEXT, `preparedSlot` INTEGER, PRIMARY KEY(`id`))")
        // A UNIQUE index in SQLite can hold many NULLs, so any number of sessions can have no
        // activeSlot, but two sessions with activeSlot 1 cannot both be stored. preparedSlot
        // follows the same rule.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_study_sessions_activeSlot` ON `study_sessions` (`activeSlot`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_study_sessions_preparedSlot` ON `study_sessions` (`preparedSlot`)")
        // A session_cards row keeps its own frontText, backText and examples. Deleting the
        // flashcard only sets flashcardId to NULL, while deleting the session removes the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `session_cards` (`sessionId` TEXT NOT NULL, `originalCardId` TEXT NOT NULL, `flashcardId` TEXT, `originalPosition` INTEGER NOT NULL, `queuePosition` INTEGER NOT NULL, `frontText` TEXT NOT NULL, `backText` TEXT NOT NULL, `examples` TEXT NOT NULL, `attemptsCompleted` INTEGER NOT NULL, `firstResult` TEXT, `firstAttemptOn` TEXT, `lastResult` TEXT, `revealed` INTEGER NOT NULL, `finished` INTEGER NOT NULL, `originalDeckId` TEXT, PRIMARY KEY(`sessionId`, `originalCardId`), FOREIGN KEY(`sessionId`) REFERENCES `study_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`flashcardId`) REFERENCES `flashcards`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_session_cards_flashcardId` ON `session_cards` (`flashcardId`)")
        // Each queuePosition occurs only once within a session, so no two rows of a session may
        // hold the same position at the same time, even for a moment while a queue is reordered.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_session_cards_sessionId_queuePosition` ON `session_cards` (`sessionId`, `queuePosition`)")
        // RESTRICT blocks deleting a study session while any review log still refers to it, unlike
        // session_cards, which cascade. Deleting a flashcard only sets flashcardId to NULL here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `review_logs` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `originalCardId` TEXT NOT NULL, `flashcardId` TEXT, `mode` TEXT NOT NULL, `result` TEXT NOT NULL, `attemptNumber` INTEGER NOT NULL, `reviewedAt` INTEGER NOT NULL, `reviewedOn` TEXT NOT NULL, `zoneId` TEXT NOT NULL, `evaluationMethod` TEXT NOT NULL DEFAULT 'CLASSIC', `selectedOptionId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `study_sessions`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`flashcardId`) REFERENCES `flashcards`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_logs_flashcardId` ON `review_logs` (`flashcardId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_logs_reviewedOn` ON `review_logs` (`reviewedOn`)")
        // At most one log can exist for each session, card and attempt number, so writing the same
        // attempt twice fails with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_review_logs_sessionId_originalCardId_attemptNumber` ON `review_logs` (`sessionId`, `originalCardId`, `attemptNumber`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_review_logs_originalCardId_attemptNumber` ON `review_logs` (`originalCardId`, `attemptNumber`)")
        // The two-column foreign key links each question to one session card. Deleting a session
        // removes its session cards and, through them, their questions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `study_questions` (`sessionId` TEXT NOT NULL, `originalCardId` TEXT NOT NULL, `attemptNumber` INTEGER NOT NULL, `evaluationMethod` TEXT NOT NULL, `optionsJson` TEXT NOT NULL, `correctOptionId` TEXT, `selectedOptionId` TEXT, `result` TEXT, `continued` INTEGER NOT NULL, PRIMARY KEY(`sessionId`, `originalCardId`, `attemptNumber`), FOREIGN KEY(`sessionId`, `originalCardId`) REFERENCES `session_cards`(`sessionId`, `originalCardId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // room_master_table is not in TABLES, so dropAllTables and clearAllTables leave it in
        // place. Row id 42 is the fixed row in which Room keeps the hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Tables are dropped in the order of TABLES.
        TABLES.forEach { connection.execSQL("DROP TABLE IF EXISTS `$it`") }
      }

      public override fun onCreate(connection: SQLiteConnection) {}

      public override fun onOpen(connection: SQLiteConnection) {
        // The cascades and SET NULL rules of the schema need foreign keys on.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the invalidation tracker on this connection, so Flows from createFlow run again
        // after writes to the tables they watch.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step and removes the sync triggers that Room keeps for FTS
        // tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {}

      // Reads each expected table back from SQLite and stops at the first one that differs,
      // returning its name with both descriptions. A false result makes Room fail the open and not
      // use the mismatched schema.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        for (_info in expectedTables()) {
          val _existing: TableInfo = TableInfo.read(connection, _info.name)
          // TableInfo equality compares the columns, by type, nullability, key position and
          // expected default, and also the foreign keys and indices. For example, a cardLimit
          // column without DEFAULT 20 fails here.
          if (_info != _existing) {
            return RoomOpenDelegate.ValidationResult(false, _info.name + ".\n Expected:\n" + _info + "\n Found:\n" + _existing)
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker =
    InvalidationTracker(this, mutableMapOf(), mutableMapOf(), *TABLES)

  public override fun clearAllTables() {
    // true tells Room that the schema has foreign keys while it empties every table in TABLES.
    super.performClear(true, *TABLES)
  }

  /**
   * Room checks this map against the converters it has. The DeckDao and FlashcardDao entries are
   * empty lists.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
    DeckDao::class to DeckDao_Impl.getRequiredConverters(),
    FlashcardDao::class to FlashcardDao_Impl.getRequiredConverters(),
    StudyDao::class to StudyDao_Impl.requiredConverters,
    ProgressDao::class to ProgressDao_Impl.getRequiredConverters(),
  )

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  /**
   * There are no automatic migrations, so every schema step comes from the migrations added to the
   * builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  /**
   * The first call builds the DAO and later calls return the same instance.
   */
  public override fun deckDao(): DeckDao = _deckDao.value

  public override fun flashcardDao(): FlashcardDao = _flashcardDao.value

  public override fun studyDao(): StudyDao = _studyDao.value

  public override fun progressDao(): ProgressDao = _progressDao.value

  private companion object {
    /**
     * createAllTables writes this value into room_master_table, and it is also given to the open
     * delegate. If it changes while a database stores the old value, Room rejects that database.
     */
    const val IDENTITY_HASH: String = "b6f0c2d4a1e84e3f9c7d5a2b8e1f4c63"

    /**
     * Lists every table of the schema except room_master_table. Dropping, clearing and change
     * tracking all read this list.
     */
    val TABLES: Array<String> = arrayOf("decks", "flashcards", "review_states", "deck_review_states", "study_sessions", "session_cards", "review_logs", "study_questions")

    /**
     * notNull defaults to true, and a primaryKeyPosition of 0 means the column is not in the key,
     * so column("description", "TEXT", false) describes a nullable column. The result is a
     * name-to-column pair for mapOf.
     */
    fun column(name: String, type: String, notNull: Boolean = true, primaryKeyPosition: Int = 0, defaultValue: String? = null) =
      name to TableInfo.Column(name, type, notNull, primaryKeyPosition, defaultValue, TableInfo.CREATED_FROM_ENTITY)

    /**
     * onUpdate is fixed at NO ACTION, as in every CREATE statement, and references defaults to the
     * id column alone. So key("decks", "CASCADE", listOf("deckId")) means deckId refers to
     * decks.id with ON DELETE CASCADE.
     */
    fun key(table: String, onDelete: String, columns: List<String>, references: List<String> = listOf("id")) =
      TableInfo.ForeignKey(table, onDelete, "NO ACTION", columns, references)

    /**
     * The name is built from the table and its columns, so index("review_logs", true, "sessionId",
     * "originalCardId", "attemptNumber") gives
     * index_review_logs_sessionId_originalCardId_attemptNumber, the name used in createAllTables.
     * Every column is marked ASC.
     */
    fun index(table: String, unique: Boolean, vararg columns: String) =
      TableInfo.Index("index_${table}_${columns.joinToString("_")}", unique, columns.toList(), columns.map { "ASC" })

    /**
     * Must match createAllTables column for column. decks and study_sessions have no foreign keys,
     * decks and study_questions have no indices, and study_questions uses a two-column key onto
     * session_cards.
     */
    fun expectedTables(): List<TableInfo> = listOf(
      TableInfo("decks", mapOf(
        column("id", "TEXT", primaryKeyPosition = 1), column("name", "TEXT"), column("normalizedName", "TEXT"),
        column("description", "TEXT", false), column("sourceLanguage", "TEXT", false), column("targetLanguage", "TEXT", false),
        column("createdAt", "INTEGER"), column("updatedAt", "INTEGER"),
      ), emptySet(), emptySet()),
      TableInfo("flashcards", mapOf(
        column("id", "TEXT", primaryKeyPosition = 1), column("deckId", "TEXT"), column("frontText", "TEXT"),
        column("normalizedFront", "TEXT"), column("backText", "TEXT"), column("examples", "TEXT"),
        column("createdAt", "INTEGER"), column("updatedAt", "INTEGER"),
      ), setOf(key("decks", "CASCADE", listOf("deckId"))), setOf(index("flashcards", false, "deckId"))),
      TableInfo("review_states", mapOf(
        column("flashcardId", "TEXT", primaryKeyPosition = 1), column("createdOn", "TEXT"), column("nextReviewDate", "TEXT"),
        column("masteryStep", "INTEGER"), column("totalScheduledCorrect", "INTEGER"), column("totalScheduledFailed", "INTEGER"),
        column("consecutiveSuccesses", "INTEGER"), column("recentScheduledResults", "TEXT"),
        column("lastScheduledReviewDate", "TEXT", false), column("lastMasteryAdvanceDate", "TEXT", false),
        column("difficultyScore", "REAL"), column("needsReinforcement", "INTEGER"),
      ), setOf(key("flashcards", "CASCADE", listOf("flashcardId"))), setOf(
        index("review_states", false, "nextReviewDate"), index("review_states", false, "needsReinforcement"),
      )),
      TableInfo("deck_review_states", mapOf(
        column("deckId", "TEXT", primaryKeyPosition = 1), column("lastCompletedOn", "TEXT", false), column("nextReviewDate", "TEXT"),
      ), setOf(key("decks", "CASCADE", listOf("deckId"))), setOf(index("deck_review_states", false, "nextReviewDate"))),
      TableInfo("study_sessions", mapOf(
        column("id", "TEXT", primaryKeyPosition = 1), column("mode", "TEXT"), column("status", "TEXT"), column("profile", "TEXT"),
        column("zoneId", "TEXT"), column("startedAt", "INTEGER"), column("finishedAt", "INTEGER", false), column("seed", "INTEGER"),
        column("activeSlot", "INTEGER", false), column("evaluationMethod", "TEXT", defaultValue = "'CLASSIC'"),
        column("choicePoolJson", "TEXT", defaultValue = "'[]'"), column("context", "TEXT", defaultValue = "'LEGACY'"),
        column("selectionDate", "TEXT", false), column("cardLimit", "INTEGER", defaultValue = "20"),
        column("deckReviewDays", "INTEGER", defaultValue = "7"), column("scopeDeckId", "TEXT", false),
        column("preparedSlot", "INTEGER", false),
      ), emptySet(), setOf(index("study_sessions", true, "activeSlot"), index("study_sessions", true, "preparedSlot"))),
      TableInfo("session_cards", mapOf(
        column("sessionId", "TEXT", primaryKeyPosition = 1), column("originalCardId", "TEXT", primaryKeyPosition = 2),
        column("flashcardId", "TEXT", false), column("originalPosition", "INTEGER"), column("queuePosition", "INTEGER"),
        column("frontText", "TEXT"), column("backText", "TEXT"), column("examples", "TEXT"), column("attemptsCompleted", "INTEGER"),
        column("firstResult", "TEXT", false), column("firstAttemptOn", "TEXT", false), column("lastResult", "TEXT", false),
        column("revealed", "INTEGER"), column("finished", "INTEGER"), column("originalDeckId", "TEXT", false),
      ), setOf(key("study_sessions", "CASCADE", listOf("sessionId")), key("flashcards", "SET NULL", listOf("flashcardId"))), setOf(
        index("session_cards", false, "flashcardId"), index("session_cards", true, "sessionId", "queuePosition"),
      )),
      TableInfo("review_logs", mapOf(
        column("id", "TEXT", primaryKeyPosition = 1), column("sessionId", "TEXT"), column("originalCardId", "TEXT"),
        column("flashcardId", "TEXT", false), column("mode", "TEXT"), column("result", "TEXT"), column("attemptNumber", "INTEGER"),
        column("reviewedAt", "INTEGER"), column("reviewedOn", "TEXT"), column("zoneId", "TEXT"),
        column("evaluationMethod", "TEXT", defaultValue = "'CLASSIC'"), column("selectedOptionId", "TEXT", false),
      ), setOf(key("study_sessions", "RESTRICT", listOf("sessionId")), key("flashcards", "SET NULL", listOf("flashcardId"))), setOf(
        index("review_logs", false, "flashcardId"), index("review_logs", false, "reviewedOn"),
        index("review_logs", true, "sessionId", "originalCardId", "attemptNumber"), index("review_logs", false, "originalCardId", "attemptNumber"),
      )),
      TableInfo("study_questions", mapOf(
        column("sessionId", "TEXT", primaryKeyPosition = 1), column("originalCardId", "TEXT", primaryKeyPosition = 2),
        column("attemptNumber", "INTEGER", primaryKeyPosition = 3), column("evaluationMethod", "TEXT"), column("optionsJson", "TEXT"),
        column("correctOptionId", "TEXT", false), column("selectedOptionId", "TEXT", false), column("result", "TEXT", false),
        column("continued", "INTEGER"),
      ), setOf(key("session_cards", "CASCADE", listOf("sessionId", "originalCardId"), listOf("sessionId", "originalCardId"))), emptySet()),
    )
  }
}
