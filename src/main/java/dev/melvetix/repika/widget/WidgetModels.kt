package dev.melvetix.repika.widget

import java.time.Instant
import java.time.ZoneId

fun widgetSize(width: Float, height: Float): WidgetSize = when {
    // LARGE needs both bounds; 280x210 is MEDIUM.
    width >= 280f && height >= 310f -> WidgetSize.LARGE
    width >= 250f && height >= 180f -> WidgetSize.MEDIUM
    else -> WidgetSize.SMALL
}

/**
 * Next local midnight in the zone; 23:30 gives 00:00 the following day.
 */
fun nextWidgetRefresh(now: Instant, zone: ZoneId): Instant =
    now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant()

fun shouldOpenCardForm(alreadyCreating: Boolean): Boolean = !alreadyCreating
