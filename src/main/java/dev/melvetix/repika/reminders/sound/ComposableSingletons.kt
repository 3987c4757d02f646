package dev.melvetix.repika.reminders.sound

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contenidos de los botones de texto de los ajustes de sonido.
 */
internal object ComposableSingletons {
    /**
     * Kept as fixed values so each recomposition passes the same lambda to the button.
     */
    val chooseAnotherFileLabel: @Composable RowScope.() -> Unit = {
        Text("Elegir otro archivo de audio")
    }

    val systemSoundSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Ajustes del sonido en Android")
    }
}
