/*
 * Holds fixed Spanish text composables for a deck selector as object properties, each created once
 * so every caller gets the same lambda instance.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCardDeckSelectorKt {
    internal val selectDeckTitle: @Composable () -> Unit = {
        Text("Seleccionar mazo")
    }
    internal val searchDeckTitle: @Composable () -> Unit = {
        Text("Buscar mazo")
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }
}
