package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.melvetix.repika.ui.components.LoadingState

/**
 * Fixed message with no parameters, so every caller shows the same text.
 */
internal val loadingDataLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingState("Consultando datos…")
}
