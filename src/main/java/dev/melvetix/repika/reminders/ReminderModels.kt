package dev.melvetix.repika.reminders

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

enum class ReminderMode { OFF, AUTO, CUSTOM }

/** Hours of the day; a reminder comes at the window's midpoint (ReminderPlan). */
enum class ReminderWindow(val start: Int, val end: Int, val label: String) {
    MORNING(8, 12, "Mañana · 8:00–12:00"),
    AFTERNOON(12, 16, "Tarde · 12:00–16:00"),
    EVENING(18, 22, "Noche · 18:00–22:00"),
}

/** The revision is the one stored with the settings; ReminderPreferences bumps it on each save. */
data class ReminderSettings(val mode: ReminderMode, val windows: Set<ReminderWindow>, val dailyMax: Int, val revision: Long) {
    val enabled get() = mode != ReminderMode.OFF

    /** AUTO spreads the daily maximum over the day: one at 14:00, two morning and evening, three in every window. */
    val activeWindows: List<ReminderWindow>
        get() = when (mode) {
            ReminderMode.OFF -> emptyList()
            ReminderMode.AUTO -> when (dailyMax) {
                1 -> listOf(ReminderWindow.AFTERNOON)
                2 -> listOf(ReminderWindow.MORNING, ReminderWindow.EVENING)
                else -> ReminderWindow.entries
            }
            ReminderMode.CUSTOM -> ReminderWindow.entries.filter { it in windows }
        }

    fun validated() = apply {
        require(dailyMax in 1..3) { "El máximo diario va de 1 a 3 avisos." }
        require(mode != ReminderMode.CUSTOM || windows.isNotEmpty()) { "Elige al menos una franja." }
    }
}

data class ReminderSlot(val date: LocalDate, val window: ReminderWindow, val zone: ZoneId, val at: Instant)

/**
 * What a reminder may point at today. recoverableId is the open session's id; pendingDecks counts
 * decks whose review date has come.
 */
data class ReminderFacts(
    val onboarded: Boolean,
    val completedToday: Boolean,
    val recoverableId: String?,
    val dueCards: Int,
    val pendingDecks: Int,
) {
    val actionable get() = recoverableId != null || dueCards > 0 || pendingDecks > 0
}

interface ReminderDelivery {
    suspend fun permitted(): Boolean
    suspend fun publish(facts: ReminderFacts, test: Boolean): Boolean
    fun cancel()
}
