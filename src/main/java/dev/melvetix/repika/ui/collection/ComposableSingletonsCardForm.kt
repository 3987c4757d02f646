package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture nothing. Those with a RowScope receiver can only be placed where a row
 * scope is supplied.
 */
object ComposableSingletonsCardFormKt {
    internal val `lambda$669356305`: @Composable RowScope.() -> Unit = {
        Text("Crear mazo")
    }
    internal val `lambda$-2018270109`: @Composable () -> Unit = {
        Text("Este campo es obligatorio.")
    }
    internal val `lambda$-863829599`: @Composable RowScope.() -> Unit = {
        Text("Completar frente")
    }
    internal val `lambda$-1421813662`: @Composable RowScope.() -> Unit = {
        Text("Completar reverso")
    }
}
