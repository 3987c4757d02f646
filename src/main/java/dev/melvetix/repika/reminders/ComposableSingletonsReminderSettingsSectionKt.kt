/*
 * Two fixed row-scoped composable lambdas, each rendering one Spanish text. Being values of an
 * object, each is created once and reused wherever a button takes it as its content.
 */
package dev.melvetix.repika.reminders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels of the reminder settings section.
internal object ComposableSingletonsReminderSettingsSectionKt {
    /**
     * Stays a single instance for the life of the process.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar recordatorios")
    }

    val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Abrir ajustes de notificaciones")
    }
}
