/*
 * Keeps shared composable lambdas: three draw fixed Spanish retry and backup labels in row-scoped
 * slots, and two draw nothing.
 */
package dev.melvetix.repika.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreenKt {
    val retrySettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar ajustes")
    }

    // Empty slot content that draws nothing.
    val firstEmptyContent: @Composable () -> Unit = {}

    val secondEmptyContent: @Composable () -> Unit = {}

    /**
     * A RowScope receiver lets these labels fill row-content slots, such as a Material3 button
     * body.
     */
    val createBackupLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Crear respaldo")
    }

    val restoreBackupLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Restaurar respaldo")
    }
}
