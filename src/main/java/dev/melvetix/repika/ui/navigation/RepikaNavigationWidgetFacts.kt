package dev.melvetix.repika.ui.navigation

import android.content.Context
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.reminders.ReminderFacts
import dev.melvetix.repika.reminders.ReminderStudyReader
import java.time.Instant
import java.time.ZoneId

// Prefers the widget's own facts and falls back to reading them from the database.
internal suspend fun widgetReminderFacts(
    widgetFacts: (suspend () -> ReminderFacts?)?,
    context: Context,
): ReminderFacts = widgetFacts?.invoke() ?: ReminderStudyReader(RepikaDatabase.getInstance(context)).read(
    Instant.now(),
    ZoneId.systemDefault(),
)
