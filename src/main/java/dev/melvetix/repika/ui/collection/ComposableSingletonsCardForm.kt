/*
 * Keeps fixed Spanish text composables for a card form as object properties, built once and shared
 * by every caller.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCardFormKt {
    internal val createDeckLabel: @Composable RowScope.() -> Unit = {
        Text("Crear mazo")
    }
    /**
     * Unlike the three button labels, this has no RowScope receiver, so it fits plain composable
     * slots rather than Row-scoped content.
     */
    internal val requiredFieldMessage: @Composable () -> Unit = {
        Text("Este campo es obligatorio.")
    }
    internal val completeFrontLabel: @Composable RowScope.() -> Unit = {
        Text("Completar frente")
    }
    internal val completeBackLabel: @Composable RowScope.() -> Unit = {
        Text("Completar reverso")
    }
}
