package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the deck selector's fixed labels. None of them captures state, so one instance of each can
 * be shared by every caller.
 */
object ComposableSingletonsCardDeckSelectorKt {
    internal val `lambda$612652523`: @Composable () -> Unit = {
        Text("Seleccionar mazo")
    }
    internal val `lambda$440101690`: @Composable () -> Unit = {
        Text("Buscar mazo")
    }
    internal val `lambda$1968689490`: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }
}
