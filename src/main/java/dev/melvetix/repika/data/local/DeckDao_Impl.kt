/*
 * Implements the deck queries on Room's connection API. Each suspend method prepares one
 * statement, binds its arguments, steps it and closes it in a finally block, all inside
 * performSuspending. Inserts and updates go through Room entity adapters whose bind methods share
 * bindDeck, so both write the eight deck columns at positions 1 to 8. Reads turn rows into
 * DeckEntity through readDeck. observeDecks wraps the card-count join in a Flow that reruns when
 * decks or flashcards change.
 */
package dev.melvetix.repika.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Room-shaped implementation of DeckDao, written by hand like StudyDao_Impl. Reads pass
 * (true, false) to performSuspending and writes pass (false, true).
 */
public class DeckDao_Impl(
  private val __db: RoomDatabase,
) : DeckDao {
  /**
   * INSERT OR ABORT fails the statement on a constraint violation, such as a second deck with an
   * id already stored, so the insert call throws rather than replacing the existing row.
   */
  private val __insertAdapterOfDeckEntity: EntityInsertAdapter<DeckEntity> = object : EntityInsertAdapter<DeckEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `decks` (`id`,`name`,`normalizedName`,`description`,`sourceLanguage`,`targetLanguage`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DeckEntity) {
      bindDeck(statement, entity)
    }
  }

  private val __updateAdapterOfDeckEntity: EntityDeleteOrUpdateAdapter<DeckEntity> = object : EntityDeleteOrUpdateAdapter<DeckEntity>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `decks` SET `id` = ?,`name` = ?,`normalizedName` = ?,`description` = ?,`sourceLanguage` = ?,`targetLanguage` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: DeckEntity) {
      bindDeck(statement, entity)
      // Position 9 fills the WHERE clause with the same id bound at position 1. The row is found
      // by its key and its id is set to the value it already has, so an entity whose id is not
      // stored changes no row.
      statement.bindText(9, entity.id)
    }
  }

  public override suspend fun insert(deck: DeckEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDeckEntity.insert(_connection, deck)
  }

  /**
   * The changed-row count that handle returns is not passed on, because this method returns Unit.
   */
  public override suspend fun update(deck: DeckEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfDeckEntity.handle(_connection, deck)
  }

  public override fun observeDecks(): Flow<List<DeckCountRow>> {
    val _sql: String = "SELECT d.*, COUNT(f.id) AS cardCount FROM decks d LEFT JOIN flashcards f ON f.deckId = d.id GROUP BY d.id ORDER BY d.normalizedName, d.id"
    // The false argument runs the query outside a transaction. Both tables are listed because
    // cardCount depends on flashcards, so adding or deleting a card emits the deck list again.
    return createFlow(__db, false, arrayOf("decks", "flashcards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The count column is looked up once before the loop, while readDeck looks up the deck
        // columns again for every row.
        val _columnIndexOfCardCount: Int = getColumnIndexOrThrow(_stmt, "cardCount")
        val _result: MutableList<DeckCountRow> = mutableListOf()
        while (_stmt.step()) {
          // COUNT(f.id) skips the NULL f.id that the LEFT JOIN yields for a deck without cards, so
          // such a deck reads as 0 and not 1.
          _result.add(DeckCountRow(readDeck(_stmt), _stmt.getLong(_columnIndexOfCardCount).toInt()))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): DeckEntity? {
    val _sql: String = "SELECT * FROM decks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // id is the primary key, so at most one row matches and a single step decides between the
        // deck and null.
        if (_stmt.step()) readDeck(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun duplicate(normalizedName: String, exceptId: String): String? {
    val _sql: String = "SELECT id FROM decks WHERE normalizedName = ? AND id != ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, normalizedName)
        _stmt.bindText(2, exceptId)
        // When the deck's own id is passed as exceptId, an edit cannot match itself; for a new
        // deck, any id not yet stored makes this a plain name check. Column 0 is id, the only
        // column selected.
        if (_stmt.step()) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String) {
    val _sql: String = "DELETE FROM decks WHERE id = ?"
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

  private fun bindDeck(statement: SQLiteStatement, entity: DeckEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.normalizedName)
    // description, sourceLanguage and targetLanguage take positions 4, 5 and 6 by list index. A
    // null value, such as a missing sourceLanguage, is bound with bindNull(5) and not as text.
    listOf(entity.description, entity.sourceLanguage, entity.targetLanguage).forEachIndexed { index, text ->
      if (text == null) statement.bindNull(4 + index) else statement.bindText(4 + index, text)
    }
    statement.bindLong(7, entity.createdAt)
    statement.bindLong(8, entity.updatedAt)
  }

  // Columns are looked up by name, so SELECT * and the joined deck list read the same way.
  private fun readDeck(_stmt: SQLiteStatement): DeckEntity {
    // Gives null for SQL NULL. The constructor call forces id, name and normalizedName with !!,
    // which depends on their NOT NULL constraints in the decks table.
    fun text(name: String): String? = getColumnIndexOrThrow(_stmt, name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
    return DeckEntity(
      text("id")!!, text("name")!!, text("normalizedName")!!, text("description"), text("sourceLanguage"),
      text("targetLanguage"), _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")), _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
    )
  }

  public companion object {
    /**
     * DeckEntity holds only text and long fields, so no type converter is listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
