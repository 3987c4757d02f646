package dev.melvetix.repika.widget

import java.time.Instant
import java.time.LocalDate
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

enum class WidgetSize { SMALL, MEDIUM, LARGE }

enum class WidgetDestination { REVIEW, ADD, PROGRESS }

/** One open of the app from the widget; a fresh token makes a second tap to the same place count. */
data class WidgetOpenRequest(val token: String, val destination: WidgetDestination)

data class WidgetActivityDay(val date: LocalDate, val active: Boolean)

/**
 * What the widget shows. prepared is the card count of today's prepared review, eligible the cards
 * still to do in the open session; both are null without one.
 */
data class WidgetSnapshot(
    val due: Int = 0,
    val cards: Int = 0,
    val prepared: Int? = null,
    val pendingDecks: Int = 0,
    val eligible: Int? = null,
    val sessionId: String? = null,
    val paused: Boolean = false,
    val days: List<WidgetActivityDay> = emptyList(),
    val dark: Boolean = false,
    val followSystem: Boolean = true,
    val highContrast: Boolean = false,
    val fontMultiplier: Float = 1f,
    val error: Boolean = false,
    val onboarded: Boolean = false,
) {
    val dueLabel: String get() = if (due == 1) "1 tarjeta pendiente" else "$due tarjetas pendientes"

    // As the review tap does: an open session is continued, otherwise due cards start a review.
    val canReview: Boolean get() = sessionId != null || due > 0

    val reviewLabel: String get() = when {
        sessionId == null -> "Repasar"
        paused -> "Reanudar"
        else -> "Continuar"
    }

    val status: String get() = when {
        error -> "No pudimos leer tu estudio."
        !onboarded -> "Abre Repika para empezar."
        sessionId != null -> (if (paused) "Sesión en pausa" else "Sesión en curso") + (eligible?.let { " · quedan $it" } ?: "")
        cards == 0 -> "Agrega tarjetas para empezar."
        due == 0 -> "No hay repasos pendientes hoy."
        prepared != null -> "$dueLabel · hoy: ${if (prepared == 1) "1 tarjeta" else "$prepared tarjetas"}"
        else -> dueLabel
    }
}
