/*
 * Implements the flashcard queries on Room's connection API, and every card read goes through the
 * shared query helper. Writes run through performSuspending in a transaction, either with Room
 * entity adapters that bind through bindCard or with a prepared DELETE; reads run read-only. The
 * examples list is stored as a single text column, encoded in bindCard and decoded in query by the
 * same ExampleConverters instance. observeCards turns a deck's card query into a Flow that reruns
 * when the flashcards table changes.
 */
package dev.melvetix.repika.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-shaped implementation of FlashcardDao, written by hand like StudyDao_Impl. Reads pass
 * (true, false) to performSuspending and writes pass (false, true).
 */
public class FlashcardDao_Impl(
  private val __db: RoomDatabase,
) : FlashcardDao {
  /**
   * Built here and not obtained from Room, so getRequiredConverters lists nothing. The same
   * instance encodes in bindCard and decodes in query.
   */
  private val __exampleConverters: ExampleConverters = ExampleConverters()

  private val __insertAdapterOfFlashcardEntity: EntityInsertAdapter<FlashcardEntity> = object : EntityInsertAdapter<FlashcardEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `flashcards` (`id`,`deckId`,`frontText`,`normalizedFront`,`backText`,`examples`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FlashcardEntity) {
      bindCard(statement, entity)
    }
  }

  private val __updateAdapterOfFlashcardEntity: EntityDeleteOrUpdateAdapter<FlashcardEntity> = object : EntityDeleteOrUpdateAdapter<FlashcardEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `flashcards` SET `id` = ?,`deckId` = ?,`frontText` = ?,`normalizedFront` = ?,`backText` = ?,`examples` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: FlashcardEntity) {
      bindCard(statement, entity)
      // Position 9 is the WHERE id, bound from the same entity, so the key selects the row and the
      // id stays unchanged.
      statement.bindText(9, entity.id)
    }
  }

  public override suspend fun insert(card: FlashcardEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFlashcardEntity.insert(_connection, card)
  }

  /**
   * Returns the number of rows changed: 1 when the id is stored and 0 otherwise.
   */
  public override suspend fun update(card: FlashcardEntity): Int = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFlashcardEntity.handle(_connection, card)
  }

  public override suspend fun get(id: String): FlashcardEntity? =
    performSuspending(__db, true, false) { _connection -> query(_connection.prepare("SELECT * FROM flashcards WHERE id = ?"), id).firstOrNull() }

  public override suspend fun count(deckId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM flashcards WHERE deckId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, deckId)
        // COUNT(*) yields one row even for a deck with no cards, and its value is then 0. The else
        // branch applies only if a step returns no row.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCards(deckId: String): Flow<List<FlashcardEntity>> =
    createFlow(__db, false, arrayOf("flashcards")) { _connection ->
      query(_connection.prepare("SELECT * FROM flashcards WHERE deckId = ? ORDER BY createdAt DESC, id DESC"), deckId)
    }

  public override suspend fun inDecks(ids: List<String>): List<FlashcardEntity> {
    val _stringBuilder: StringBuilder = StringBuilder("SELECT * FROM flashcards WHERE deckId IN (")
    // appendPlaceholders writes one ? for each id, separated by commas. For three ids the SQL ends
    // in IN (?,?,?), and the spread array binds the ids at positions 1 to 3.
    appendPlaceholders(_stringBuilder, ids.size)
    val _sql: String = _stringBuilder.append(")").toString()
    return performSuspending(__db, true, false) { _connection -> query(_connection.prepare(_sql), *ids.toTypedArray()) }
  }

  public override suspend fun probableDuplicates(deckId: String, front: String, exceptId: String): List<FlashcardEntity> {
    // front is compared with normalizedFront, so callers must pass the normalized form. The oldest
    // duplicate comes first.
    val _sql: String = "SELECT * FROM flashcards WHERE deckId = ? AND normalizedFront = ? AND id != ? ORDER BY createdAt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection -> query(_connection.prepare(_sql), deckId, front, exceptId) }
  }

  public override suspend fun delete(id: String): Int = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM flashcards WHERE id = ?")
    try {
      _stmt.bindText(1, id)
      _stmt.step()
      // getTotalChangedRows reads SQLite's changed-row count for the DELETE just stepped: 1 when
      // the id was stored, 0 when it was not.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteByDeck(deckId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM flashcards WHERE deckId = ?")
    try {
      _stmt.bindText(1, deckId)
      // Rows in other tables that point at these cards follow the schema's delete rules, for
      // example CASCADE for review_states and SET NULL for session_cards.flashcardId.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun bindCard(statement: SQLiteStatement, entity: FlashcardEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.deckId)
    statement.bindText(3, entity.frontText)
    statement.bindText(4, entity.normalizedFront)
    statement.bindText(5, entity.backText)
    // The examples list is stored as one TEXT value, and decode in query must read back what
    // encode writes here.
    statement.bindText(6, __exampleConverters.encode(entity.examples))
    statement.bindLong(7, entity.createdAt)
    statement.bindLong(8, entity.updatedAt)
  }

  /** Binds args as texts from position 1, reads every row by column name and closes the statement. */
  private fun query(_stmt: SQLiteStatement, vararg args: String): List<FlashcardEntity> {
    try {
      // Arguments are bound in order from position 1, so each caller's vararg order must match the
      // order of ? in its SQL, as with deckId, front, exceptId in probableDuplicates.
      args.forEachIndexed { index, arg -> _stmt.bindText(index + 1, arg) }
      // Column indices are found by name once per query, so the reader works for any SELECT * on
      // flashcards. getText is called without null checks, which depends on these columns being
      // NOT NULL.
      val _columns: List<Int> = listOf("id", "deckId", "frontText", "normalizedFront", "backText", "examples", "createdAt", "updatedAt")
        .map { getColumnIndexOrThrow(_stmt, it) }
      val _result: MutableList<FlashcardEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(
          FlashcardEntity(
            _stmt.getText(_columns[0]), _stmt.getText(_columns[1]), _stmt.getText(_columns[2]), _stmt.getText(_columns[3]),
            _stmt.getText(_columns[4]), __exampleConverters.decode(_stmt.getText(_columns[5])), _stmt.getLong(_columns[6]),
            _stmt.getLong(_columns[7]),
          ),
        )
      }
      return _result
    } finally {
      // The statement is closed here, so callers pass in a freshly prepared statement and must not
      // use it afterwards.
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
