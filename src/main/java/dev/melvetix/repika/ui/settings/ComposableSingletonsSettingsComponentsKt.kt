/*
 * Keeps one shared composable lambda that draws a fixed Spanish close label in a row-scoped slot.
 */
package dev.melvetix.repika.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsComponentsKt {
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cerrar")
    }
}
