/*
 * Gives the first reason a reminder must not be sent, checked in a fixed order, or null when every
 * check passes.
 */
package dev.melvetix.repika.reminders

fun reminderDecision(settings: ReminderSettings, facts: ReminderFacts, permitted: Boolean, sentOrReserved: Int): String? = when {
    !settings.enabled -> "Recordatorios desactivados"
    !permitted -> "Notificaciones bloqueadas en Android"
    !facts.onboarded -> "Completa la bienvenida"
    facts.completedToday -> "Ya completaste una sesión hoy"
    // Equal counts already block, so with dailyMax 2 a third reminder is refused.
    sentOrReserved >= settings.dailyMax -> "Límite diario alcanzado"
    !facts.actionable -> "No hay estudio pendiente o recuperable"
    else -> null
}
