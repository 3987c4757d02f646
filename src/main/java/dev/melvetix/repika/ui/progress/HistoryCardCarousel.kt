package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level val, so every caller and recomposition gets the same instance.
 */
internal val anteriorButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Anterior")
}

internal val siguienteButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Siguiente")
}
