package dev.melvetix.repika.backup

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

enum class ValueType { TEXT, INTEGER, REAL }

data class BackupColumn(val name: String, val type: ValueType, val nullable: Boolean)

data class BackupTable(val name: String, val columns: List<BackupColumn>)

/** One row: column name to a String, a whole Number, a Double or null. */
data class BackupRecord(val values: Map<String, Any?>)

/** The rows of every table of BackupSchema, by table name. */
data class BackupLibrary(val components: Map<String, List<BackupRecord>>) {
    /** The form BackupSchema.decode reads back: every column key present, JSONObject.NULL for a null. */
    fun json(): JSONObject = JSONObject().apply {
        components.forEach { (table, rows) ->
            put(table, JSONArray(rows.map { row -> JSONObject().apply { row.values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } } }))
        }
    }
}

/** What BackupArchive.read found in an archive; media maps entry names such as "media/avatar.webp" to their bytes. */
class BackupPackage(val library: BackupLibrary, val preferences: JSONObject, val media: Map<String, ByteArray>, val manifest: JSONObject)

/** A checked archive waiting in file: what the screen shows before it is saved or restored. */
data class BackupPreview(val file: File, val counts: Map<String, Int>, val exportedAt: String, val warnings: List<String>)

data class BackupUiState(
    val busy: Boolean = false,
    val blocked: Boolean = false,
    val message: String? = null,
    // True when preview is a new export waiting to be saved, false when it is an archive to restore.
    val ready: Boolean = false,
    val preview: BackupPreview? = null,
    val picking: Boolean = false,
)
