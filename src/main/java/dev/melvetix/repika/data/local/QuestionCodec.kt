/*
 * Converts choice pools and answer options to and from JSON array text with org.json so they fit
 * in text columns such as choicePoolJson and optionsJson. Each encoder has a matching decoder, and
 * UUIDs travel as strings that are parsed back.
 */
package dev.melvetix.repika.data.local

import dev.melvetix.repika.domain.review.ChoiceCandidate
import dev.melvetix.repika.domain.review.ChoiceOption
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object QuestionCodec {
    /**
     * A null targetLanguage is written as JSONObject.NULL, so the key stays present and decodePool
     * can tell null apart from a missing key.
     */
    fun encodePool(pool: List<ChoiceCandidate>): String = JSONArray().apply {
        pool.forEach { candidate ->
            put(JSONObject().put("id", candidate.id.toString()).put("deckId", candidate.deckId.toString())
                .put("backText", candidate.backText).put("targetLanguage", candidate.targetLanguage ?: JSONObject.NULL)
                .put("acceptedAnswers", JSONArray(candidate.acceptedAnswers.toList()))
                .put("inSession", candidate.inSession))
        }
    }.toString()

    /**
     * Malformed JSON, a missing required key or a bad UUID throws; a missing inSession defaults to
     * true, and repeated accepted answers collapse through toSet.
     */
    fun decodePool(json: String): List<ChoiceCandidate> = JSONArray(json).let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            val answers = item.getJSONArray("acceptedAnswers")
            ChoiceCandidate(
                UUID.fromString(item.getString("id")), UUID.fromString(item.getString("deckId")),
                item.getString("backText"), if (item.isNull("targetLanguage")) null else item.getString("targetLanguage"),
                List(answers.length(), answers::getString).toSet(), item.optBoolean("inSession", true)
            )
        }
    }

    fun encodeOptions(options: List<ChoiceOption>): String = JSONArray().apply {
        options.forEach { put(JSONObject().put("id", it.id.toString()).put("text", it.text)) }
    }.toString()

    /**
     * Options come back in their stored order, which keeps the order they were shown in.
     */
    fun decodeOptions(json: String): List<ChoiceOption> = JSONArray(json).let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            ChoiceOption(UUID.fromString(item.getString("id")), item.getString("text"))
        }
    }
}
