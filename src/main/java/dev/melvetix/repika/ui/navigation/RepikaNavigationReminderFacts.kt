/*
 * Suspends while a ReminderService built on the application context, rather than the caller's
 * context, reads the reminder facts.
 */
package dev.melvetix.repika.ui.navigation

import android.content.Context
import dev.melvetix.repika.reminders.ReminderFacts
import dev.melvetix.repika.reminders.ReminderService

internal suspend fun reminderFacts(context: Context): ReminderFacts =
    ReminderService(context.applicationContext).facts()
