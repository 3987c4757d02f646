/*
 * Holds the fixed Spanish button labels as composable lambdas with a RowScope receiver, matching
 * the content slot of Material 3 buttons.
 */
package dev.melvetix.repika.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    /**
     * Each label is a val created once, so every read returns the same lambda instance.
     */
    val backButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Atrás")
    }
    val createBackupLambda: @Composable RowScope.() -> Unit = {
        Text("Crear respaldo")
    }
    val restoreBackupLambda: @Composable RowScope.() -> Unit = {
        Text("Restaurar respaldo")
    }
    val chooseLocationLambda: @Composable RowScope.() -> Unit = {
        Text("Elegir dónde guardar")
    }
    val confirmReplaceLambda: @Composable RowScope.() -> Unit = {
        Text("Confirmar reemplazo completo")
    }
    val cancelLambda: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}
