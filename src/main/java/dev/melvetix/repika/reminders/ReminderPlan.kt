/*
 * Builds the future reminder times for today and the next two days, one per active window at each
 * window's midpoint in the given zone. Slots already past are dropped and the rest are sorted by
 * instant.
 */
package dev.melvetix.repika.reminders

import java.time.Instant
import java.time.ZoneId

object ReminderPlan {
    fun upcoming(settings: ReminderSettings, now: Instant, zone: ZoneId): List<ReminderSlot> {
        if (!settings.enabled) return emptyList()
        val today = now.atZone(zone).toLocalDate()
        return (0L..2L).flatMap { offset ->
            val day = today.plusDays(offset)
            // For example, a window from 9 to 12 gives (12 - 9) * 30 = 90 minutes after 9:00, so
            // 10:30.
            settings.activeWindows.map { window ->
                // Middle of the window: start hour plus half its length.
                val time = day.atTime(window.start, 0).plusMinutes((window.end - window.start) * 30L)
                ReminderSlot(day, window, zone, time.atZone(zone).toInstant())
            }
        }.filter { it.at > now }.sortedBy { it.at }
    }
}
