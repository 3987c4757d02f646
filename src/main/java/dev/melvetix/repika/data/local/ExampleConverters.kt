/*
 * Lets Room keep a card's whole example list in one text column as a JSON array string.
 */
package dev.melvetix.repika.data.local

import androidx.room.TypeConverter
import org.json.JSONArray

/** Room converters for the flashcard example list, stored as a JSON array. */
class ExampleConverters {

    @TypeConverter
    fun encode(examples: List<String>): String = JSONArray(examples).toString()

    @TypeConverter
    fun decode(json: String): List<String> {
        val array = JSONArray(json)
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val example = array.get(index)
                // Any non-string element, for example the 1 in ["a", 1], fails with
                // IllegalArgumentException instead of being coerced to text.
                require(example is String) { "Invalid example in stored JSON" }
                add(example)
            }
        }
    }
}
