/*
 * Turns stored instants and zone IDs into local calendar data for the progress views. It gives
 * each session's completion day in the zone it was recorded in, a UTC query window that covers a
 * whole month in any zone, and a Monday-first grid of day cells.
 */
package dev.melvetix.repika.domain.progress

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

object ProgressDates {
    /**
     * An unknown or malformed zone ID makes `ZoneId.of` throw, which becomes null instead of an
     * error.
     */
    fun localTime(at: Instant, zoneId: String): ZonedDateTime? =
        runCatching { at.atZone(ZoneId.of(zoneId)) }.getOrNull()

    /**
     * Returns null when the session has no finish time or its zone ID cannot be parsed.
     */
    fun completionDay(session: SessionHistory): LocalDate? =
        session.finishedAt?.let { localTime(it, session.zoneId)?.toLocalDate() }

    // Widened by the largest possible zone offset so every local day of the month is covered.
    fun utcWindow(month: YearMonth): Pair<Instant, Instant> {
        // `ZoneOffset.MAX` is +18:00, so the window reaches 18 hours past each UTC month boundary.
        val start = month.atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant()
        val end = month.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant()
        return start.minusSeconds(ZoneOffset.MAX.totalSeconds.toLong()) to
            end.plusSeconds(ZoneOffset.MAX.totalSeconds.toLong())
    }

    fun calendarCells(month: YearMonth): List<LocalDate?> {
        // `dayOfWeek.value` runs from 1 for Monday to 7 for Sunday, so a month starting on
        // Wednesday gets 2 leading nulls.
        val leadingBlanks = month.atDay(1).dayOfWeek.value - 1
        return List(leadingBlanks) { null } + (1..month.lengthOfMonth()).map(month::atDay)
    }
}
