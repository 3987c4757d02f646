/*
 * Converts a WidgetSnapshot to and from the JSON string that RepikaWidget keeps in widget state.
 * encode writes each field under a short key, with days as an array of date/active objects, and
 * decode reads the same keys back. Any failure while decoding gives a default snapshot marked as
 * an error.
 */
package dev.melvetix.repika.widget

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal object WidgetCodec {
    fun encode(snapshot: WidgetSnapshot): String {
        val days = JSONArray()
        for (day in snapshot.days) {
            // The date is written as ISO text from LocalDate.toString, the form LocalDate.parse
            // reads back in decode.
            days.put(JSONObject().put("date", day.date.toString()).put("active", day.active))
        }
        val json = JSONObject()
            .put("due", snapshot.due)
            .put("cards", snapshot.cards)
            .put("prepared", snapshot.prepared ?: JSONObject.NULL)
            .put("decks", snapshot.pendingDecks)
            .put("eligible", snapshot.eligible ?: JSONObject.NULL)
            .put("session", snapshot.sessionId ?: JSONObject.NULL)
            .put("paused", snapshot.paused)
            .put("dark", snapshot.dark)
            .put("system", snapshot.followSystem)
            .put("contrast", snapshot.highContrast)
            .put("font", snapshot.fontMultiplier)
            .put("error", snapshot.error)
            .put("onboarded", snapshot.onboarded)
            .put("days", days)
        return json.toString()
    }

    fun decode(value: String?): WidgetSnapshot {
        return try {
            // A null value throws at the !! operator, and a missing key or wrong type throws in
            // the getters; both reach the catch below.
            val json = JSONObject(value!!)
            val days = json.getJSONArray("days")
            WidgetSnapshot(
                due = json.getInt("due"),
                cards = json.getInt("cards"),
                prepared = if (json.isNull("prepared")) null else json.getInt("prepared"),
                pendingDecks = json.getInt("decks"),
                eligible = if (json.isNull("eligible")) null else json.getInt("eligible"),
                sessionId = if (json.isNull("session")) null else json.getString("session"),
                paused = json.getBoolean("paused"),
                days = List(days.length()) { i ->
                    val day = days.getJSONObject(i)
                    WidgetActivityDay(LocalDate.parse(day.getString("date")), day.getBoolean("active"))
                },
                dark = json.getBoolean("dark"),
                followSystem = json.getBoolean("system"),
                highContrast = json.getBoolean("contrast"),
                fontMultiplier = json.getDouble("font").toFloat(),
                error = json.getBoolean("error"),
                onboarded = json.getBoolean("onboarded"),
            )
        } catch (_: Exception) {
            // Only error changes from the defaults, so status gives the error text and the widget
            // shows just the open button.
            WidgetSnapshot(error = true)
        }
    }
}
