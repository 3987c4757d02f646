/*
 * Describes a backup as eight named tables of typed columns and checks that an incoming JSON
 * object matches that shape before building a BackupLibrary from it. The table specs are parsed
 * once into BackupTable and BackupColumn values, and decode walks them in list order. For each
 * table it reads that table's array and checks the record count, key set, nullability and value
 * type of every record. Any mismatch throws IllegalArgumentException with a Spanish message, so a
 * library is returned only when the whole document passes.
 */
package dev.melvetix.repika.backup

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object BackupSchema {
    val tables: List<BackupTable> = listOf(
        table("decks", "id:t name:t normalizedName:t description:t? sourceLanguage:t? targetLanguage:t? createdAt:i updatedAt:i"),
        table("flashcards", "id:t deckId:t frontText:t normalizedFront:t backText:t examples:t createdAt:i updatedAt:i"),
        table("review_states", "flashcardId:t createdOn:t nextReviewDate:t masteryStep:i totalScheduledCorrect:i totalScheduledFailed:i consecutiveSuccesses:i recentScheduledResults:t lastScheduledReviewDate:t? lastMasteryAdvanceDate:t? difficultyScore:r needsReinforcement:i"),
        table("deck_review_states", "deckId:t lastCompletedOn:t? nextReviewDate:t"),
        table("study_sessions", "id:t mode:t status:t profile:t zoneId:t startedAt:i finishedAt:i? seed:i activeSlot:i? evaluationMethod:t choicePoolJson:t context:t selectionDate:t? cardLimit:i deckReviewDays:i scopeDeckId:t? preparedSlot:i?"),
        table("session_cards", "sessionId:t originalCardId:t flashcardId:t? originalPosition:i queuePosition:i frontText:t backText:t examples:t attemptsCompleted:i firstResult:t? firstAttemptOn:t? lastResult:t? revealed:i finished:i originalDeckId:t?"),
        table("review_logs", "id:t sessionId:t originalCardId:t flashcardId:t? mode:t result:t attemptNumber:i reviewedAt:i reviewedOn:t zoneId:t evaluationMethod:t selectedOptionId:t?"),
        table("study_questions", "sessionId:t originalCardId:t attemptNumber:i evaluationMethod:t optionsJson:t correctOptionId:t? selectedOptionId:t? result:t? continued:i")
    )

    // Each column is "name:type" with t/i/r for text/integer/real; a trailing "?" marks it nullable.
    private fun table(name: String, spec: String): BackupTable {
        val columns = spec.split(" ").map {
            val parts = it.split(":")
            // Any type code other than t, i or r falls back to TEXT instead of failing.
            val type = when (parts[1].removeSuffix("?")) {
                "t" -> ValueType.TEXT
                "i" -> ValueType.INTEGER
                "r" -> ValueType.REAL
                else -> ValueType.TEXT
            }
            // For example, "description:t?" becomes column description of type TEXT with nullable
            // true.
            BackupColumn(parts[0], type, parts[1].contains("?"))
        }
        return BackupTable(name, columns)
    }

    fun decode(json: JSONObject): BackupLibrary {
        val names = json.keys().asSequence().toSet()
        // The keys must match the table names exactly, so a missing table and an extra key are
        // both rejected.
        require(names == tables.map { it.name }.toSet()) { "Componentes incompatibles." }
        var total = 0
        val data = tables.associate { table ->
            val array: JSONArray = json.getJSONArray(table.name)
            // The count keeps adding up across tables in list order and is checked before that
            // table's records are read. For example, 60 000 decks plus 50 000 flashcards fails as
            // soon as the flashcards array is counted.
            total += array.length()
            require(total <= 100_000) { "Demasiados registros (máximo 100 000)." }
            table.name to List(array.length()) { index ->
                val record = array.getJSONObject(index)
                // Each record must have exactly the declared columns, with none missing and none
                // extra.
                require(record.keys().asSequence().toSet() == table.columns.map { it.name }.toSet()) { "Estructura incompatible." }
                BackupRecord(table.columns.associate { column ->
                    val value = record.get(column.name).takeUnless { it == JSONObject.NULL }
                    require(value != null || column.nullable) { "Falta un campo obligatorio." }
                    value?.let {
                        val valid = when (column.type) {
                            // The limit is on the string's length in UTF-16 chars, not bytes.
                            ValueType.TEXT -> it is String && it.length <= 1_000_000
                            // Only values that org.json returns as Int or Long are accepted, so a
                            // number with a fraction is rejected for integer columns.
                            ValueType.INTEGER -> it is Int || it is Long
                            // Any numeric value is accepted, including whole numbers. The bound
                            // rejects infinite values, and the comparison is false for NaN, so NaN
                            // is rejected as well.
                            ValueType.REAL -> it is Number && abs(it.toDouble()) <= Double.MAX_VALUE
                        }
                        require(valid) { "Tipo de campo incompatible." }
                    }
                    column.name to value
                })
            }
        }
        return BackupLibrary(data)
    }

}
