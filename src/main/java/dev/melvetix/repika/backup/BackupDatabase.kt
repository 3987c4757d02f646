/*
 * Copies the library's tables to and from a backup structure and checks a backup's contents.
 * `snapshot` reads every column listed in `BackupSchema` for each table inside one transaction and
 * produces records keyed by column name. `replace` empties those tables, reinserts every record
 * with positional bindings and rejects any foreign key violation, so the whole transaction rolls
 * back. `validate` first runs `replace` on the given database. It then walks the records, checking
 * identifiers, dates, enum names, numeric ranges and the agreement between sessions, participants,
 * review logs and questions, and throws at the first failed check.
 */
package dev.melvetix.repika.backup

import androidx.room.withTransaction
import dev.melvetix.repika.data.local.QuestionCodec
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.local.ReviewStateEntity
import dev.melvetix.repika.data.local.toDomain
import dev.melvetix.repika.domain.normalizedText
import dev.melvetix.repika.domain.review.CardAttempts
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray

object BackupDatabase {
    /**
     * Reading every table inside one transaction gives all tables from the same database state.
     * Columns are selected in `table.columns` order, so cursor index i always belongs to column i.
     */
    suspend fun snapshot(database: RepikaDatabase): BackupLibrary =
        database.withTransaction {
            BackupLibrary(
                BackupSchema.tables.associate { table ->
                    val select = buildString {
                        append("SELECT ")
                        append(table.columns.joinToString { "`${it.name}`" })
                        append(" FROM `")
                        append(table.name)
                        append("`")
                    }
                    val rows = database.openHelper.writableDatabase.query(select).use { cursor ->
                        buildList {
                            while (cursor.moveToNext()) {
                                add(
                                    BackupRecord(
                                        table.columns.mapIndexed { index, column ->
                                            column.name to if (cursor.isNull(index)) {
                                                null
                                            } else {
                                                when (column.type) {
                                                    ValueType.TEXT -> cursor.getString(index)
                                                    ValueType.INTEGER -> cursor.getLong(index)
                                                    ValueType.REAL -> cursor.getDouble(index)
                                                }
                                            }
                                        }.toMap()
                                    )
                                )
                            }
                        }
                    }
                    // The result is keyed by table name. If a name appeared twice in the schema,
                    // `associate` would keep only the last table's rows.
                    table.name to rows
                }
            )
        }

    /**
     * When `pauseActive` is set, `study_sessions` rows with status ACTIVE are written as PAUSED.
     * Every other value is copied as it is.
     */
    suspend fun replace(database: RepikaDatabase, library: BackupLibrary, pauseActive: Boolean) =
        database.withTransaction {
            val connection = database.openHelper.writableDatabase
            // Deletion runs in the reverse of the insert order used below. Relations are not
            // trusted here; they are checked once all rows are back.
            BackupSchema.tables.reversed().forEach { table ->
                connection.execSQL("DELETE FROM `${table.name}`")
            }
            BackupSchema.tables.forEach { table ->
                val statement = connection.compileStatement(
                    "INSERT INTO `${table.name}` (${table.columns.joinToString { "`${it.name}`" }}) " +
                        "VALUES (${table.columns.joinToString { "?" }})"
                )
                try {
                    // `getValue` throws if the backup has no entry for a schema table. A column
                    // missing from a record reads as null and is bound as NULL. SQLite parameters
                    // are 1-based, hence `index + 1`.
                    library.components.getValue(table.name).forEach { record ->
                        table.columns.forEachIndexed { index, column ->
                            val value = record.values[column.name]
                            // Sessions that were in progress can be restored as paused.
                            val adjustedValue = if (
                                pauseActive &&
                                table.name == "study_sessions" &&
                                column.name == "status" &&
                                value == SessionStatus.ACTIVE.name
                            ) {
                                SessionStatus.PAUSED.name
                            } else {
                                value
                            }
                            when (adjustedValue) {
                                null -> statement.bindNull(index + 1)
                                is String -> statement.bindString(index + 1, adjustedValue)
                                is Number -> if (column.type == ValueType.REAL) {
                                    statement.bindDouble(index + 1, adjustedValue.toDouble())
                                } else {
                                    statement.bindLong(index + 1, adjustedValue.toLong())
                                }
                                else -> error("Tipo inválido.")
                            }
                        }
                        // One compiled statement serves every record of the table, so its bindings
                        // are cleared after each insert.
                        statement.executeInsert()
                        statement.clearBindings()
                    }
                } finally {
                    // Closing in `finally` releases the statement even when a bind or an insert
                    // throws.
                    statement.close()
                }
            }
            // `foreign_key_check` returns one row per violation, so `moveToFirst` is true exactly
            // when at least one exists. The `require` below then throws inside the transaction,
            // undoing both the deletes and the inserts.
            val problem = connection.query("PRAGMA foreign_key_check").use { cursor ->
                cursor.moveToFirst()
            }
            require(!problem) { "Relaciones inválidas." }
        }

    /**
     * Throws on the first failure, whether it comes from a `require`, a cast, `valueOf` or a
     * parse.
     */
    suspend fun validate(database: RepikaDatabase, library: BackupLibrary) {
        // The database itself tests the rows first, including the foreign key check. That
        // transaction has finished before the record checks below run.
        replace(database, library, pauseActive = false)
        // These helpers throw when the value is missing or has another type.
        fun text(record: BackupRecord, key: String) = record.values[key] as String
        fun number(record: BackupRecord, key: String) = (record.values[key] as Number).toLong()
        fun uuid(value: String) {
            // `UUID.fromString` accepts some non-canonical forms, such as uppercase hex.
            // `toString` always prints lowercase canonical form, so only ids already written that
            // way survive the round trip.
            require(UUID.fromString(value).toString() == value) { "Identificador inválido." }
        }
        // The text must parse as a JSON array whose elements are all strings. An empty array
        // passes.
        fun strings(value: String) = JSONArray(value).let { array ->
            require((0 until array.length()).all { array[it] is String })
        }
        val sessionsById = library.components.getValue("study_sessions").associateBy { text(it, "id") }
        // Participants are keyed by the (sessionId, originalCardId) pair, the same key the review
        // logs are grouped by below.
        val participantsByKey = library.components.getValue("session_cards").associateBy { text(it, "sessionId") to text(it, "originalCardId") }
        library.components.forEach { (_, rows) ->
            rows.forEach { record ->
                record.values.forEach { (key, value) ->
                    if (value is String && (key == "id" || key.endsWith("Id") && key !in listOf("zoneId", "correctOptionId", "selectedOptionId"))) {
                        uuid(value)
                    }
                    /**
                     * `LocalDate.parse` expects ISO form such as 2024-01-31 and throws otherwise.
                     */
                    if (value is String && (key.endsWith("Date") || key in listOf("createdOn", "reviewedOn", "firstAttemptOn", "selectionDate", "lastCompletedOn"))) {
                        LocalDate.parse(value)
                    }
                    if (value is String && key in listOf("examples", "recentScheduledResults", "choicePoolJson", "optionsJson")) {
                        BackupArchive.checkDepth(value)
                    }
                    /**
                     * Flag columns must hold 0 or 1. A null value fails the cast.
                     */
                    if (key in listOf("revealed", "finished", "continued", "needsReinforcement")) require((value as Number).toLong() in 0L..1L)
                }
            }
        }
        // The stored normalized name must equal the normalization of the current name, so an
        // edited name with a stale normalizedName is rejected.
        library.components.getValue("decks").forEach { require(text(it, "name").isNotBlank() && text(it, "normalizedName") == normalizedText(text(it, "name"))) }
        library.components.getValue("flashcards").forEach {
            require(text(it, "frontText").isNotBlank() && text(it, "backText").isNotBlank())
            require(text(it, "normalizedFront") == normalizedText(text(it, "frontText")))
            strings(text(it, "examples"))
        }
        library.components.getValue("review_states").forEach {
            require(number(it, "masteryStep") in 0L..6L)
            ReviewStateEntity(
                flashcardId = text(it, "flashcardId"),
                createdOn = text(it, "createdOn"),
                nextReviewDate = text(it, "nextReviewDate"),
                masteryStep = number(it, "masteryStep").toInt(), totalScheduledCorrect = number(it, "totalScheduledCorrect"),
                totalScheduledFailed = number(it, "totalScheduledFailed"), consecutiveSuccesses = number(it, "consecutiveSuccesses"),
                recentScheduledResults = JSONArray(text(it, "recentScheduledResults")).let { array ->
                    (0 until array.length()).map { index ->
                        require(array[index] is String)
                        array.getString(index)
                    }
                },
                lastScheduledReviewDate = it.values["lastScheduledReviewDate"] as String?,
                lastMasteryAdvanceDate = it.values["lastMasteryAdvanceDate"] as String?,
                difficultyScore = (it.values["difficultyScore"] as Number).toDouble(),
                needsReinforcement = number(it, "needsReinforcement") == 1L
            ).toDomain()
        }
        sessionsById.values.forEach {
            ReviewMode.valueOf(text(it, "mode"))
            ReviewProfile.valueOf(text(it, "profile"))
            EvaluationMethod.valueOf(text(it, "evaluationMethod"))
            StudyContext.valueOf(text(it, "context"))
            ZoneId.of(text(it, "zoneId"))
            val status = SessionStatus.valueOf(text(it, "status"))
            // Slot columns mirror the status. `activeSlot` is 1 exactly for ACTIVE or PAUSED and
            // null otherwise, and `preparedSlot` is 1 only for PREPARED. A COMPLETED session with
            // `activeSlot` = 1 fails.
            require((it.values["activeSlot"] as Number?)?.toLong() == if (status == SessionStatus.ACTIVE || status == SessionStatus.PAUSED) 1L else null)
            require((it.values["preparedSlot"] as Number?)?.toLong() == if (status == SessionStatus.PREPARED) 1L else null)
            require(number(it, "cardLimit") in listOf(10L, 20L, 30L) && number(it, "deckReviewDays") in listOf(7L, 15L, 30L))
            QuestionCodec.decodePool(text(it, "choicePoolJson"))
        }
        val attemptsByParticipant = library.components.getValue("review_logs").groupBy { text(it, "sessionId") to text(it, "originalCardId") }
        attemptsByParticipant.forEach { (key, attempts) ->
            require(key in participantsByKey) { "Intento sin participante." }
            // There are at most two attempts, numbered exactly 1..n. [1] and [1,2] pass, while [2]
            // or [1,1] fail.
            require(attempts.size <= 2 && attempts.map { number(it, "attemptNumber") }.sorted() == (1L..attempts.size.toLong()).toList())
            attempts.forEach { attempt ->
                ReviewResult.valueOf(text(attempt, "result"))
                EvaluationMethod.valueOf(text(attempt, "evaluationMethod"))
                ZoneId.of(text(attempt, "zoneId"))
                // Each attempt must record the same mode as its session.
                require(text(attempt, "mode") == text(sessionsById.getValue(key.first), "mode"))
            }
            attempts.forEach { attempt -> attempt.values["flashcardId"]?.let { require(it == attempt.values["originalCardId"]) } }
            // A second attempt is allowed only after a first attempt marked INCORRECT.
            if (attempts.size == 2) require(attempts.first { number(it, "attemptNumber") == 1L }.values["result"] == "INCORRECT")
        }
        // Each participant's summary fields must agree with its logs taken in attempt order. Logs
        // INCORRECT then CORRECT require firstResult INCORRECT and lastResult CORRECT. With no
        // logs, both results and `firstAttemptOn` must be null.
        participantsByKey.forEach { (key, participant) ->
            strings(text(participant, "examples"))
            val attempts = attemptsByParticipant[key].orEmpty().sortedBy { number(it, "attemptNumber") }
            require(number(participant, "attemptsCompleted") == attempts.size.toLong() && number(participant, "originalPosition") >= 0 && number(participant, "queuePosition") >= 0)
            require(participant.values["firstResult"] == attempts.firstOrNull()?.values?.get("result"))
            require(participant.values["lastResult"] == attempts.lastOrNull()?.values?.get("result"))
            require(participant.values["firstAttemptOn"] == attempts.firstOrNull()?.values?.get("reviewedOn"))
            participant.values["flashcardId"]?.let { require(it == participant.values["originalCardId"]) }
            val mode = ReviewMode.valueOf(text(sessionsById.getValue(key.first), "mode"))
            // `finished` must be 1 exactly when `CardAttempts` reports that no further attempt is
            // possible for this mode, attempt count and first result.
            require((number(participant, "finished") == 1L) == !CardAttempts(
                originalCardId = UUID.fromString(key.second), mode = mode, existingAttempts = attempts.size,
                firstResult = (participant.values["firstResult"] as String?)?.let(ReviewResult::valueOf),
                firstAttemptOn = (participant.values["firstAttemptOn"] as String?)?.let(LocalDate::parse)
            ).canAttempt)
        }
        library.components.getValue("study_questions").forEach { question ->
            val method = EvaluationMethod.valueOf(text(question, "evaluationMethod"))
            val options = QuestionCodec.decodeOptions(text(question, "optionsJson"))
            val attempt = number(question, "attemptNumber")
            // Only attempts 1 and 2 are allowed.
            require(attempt in 1..2)
            if (method == EvaluationMethod.MULTIPLE_CHOICE) {
                // A multiple-choice question needs three options with distinct ids and non-blank
                // texts that stay distinct after normalization. `correctOptionId` must equal the
                // card's own id, and a stored result must match whether the selection equals that
                // id.
                require(options.size == 3 && options.map { it.id }.toSet().size == 3 && options.all { it.text.isNotBlank() })
                require(options.map { normalizedText(it.text) }.toSet().size == 3)
                require(options.any { it.id.toString() == question.values["correctOptionId"] })
                require(question.values["correctOptionId"] == question.values["originalCardId"])
                question.values["selectedOptionId"]?.let { selected -> require(options.any { it.id.toString() == selected }) }
                question.values["result"]?.let { expected ->
                    require(expected == if (question.values["selectedOptionId"] == question.values["correctOptionId"]) "CORRECT" else "INCORRECT")
                }
            } else require(options.isEmpty() && question.values["correctOptionId"] == null && question.values["selectedOptionId"] == null)
            // The question is paired with the review log for the same session, card and attempt
            // number.
            val matchingAttempt = attemptsByParticipant[text(question, "sessionId") to text(question, "originalCardId")]
                ?.firstOrNull { number(it, "attemptNumber") == number(question, "attemptNumber") }
            // The question's result must equal that log's result; both are null when no log
            // exists.
            require(question.values["result"] == matchingAttempt?.values?.get("result"))
            // An unanswered question has no selection and `continued` = 0. An answered one must
            // agree with its log on evaluation method and selected option.
            if (matchingAttempt == null) require(question.values["selectedOptionId"] == null && number(question, "continued") == 0L)
            else require(matchingAttempt.values["evaluationMethod"] == method.name && matchingAttempt.values["selectedOptionId"] == question.values["selectedOptionId"])
        }
    }
}
