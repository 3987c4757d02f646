package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.melvetix.repika.ui.components.EmptyState
import dev.melvetix.repika.ui.components.LoadingState
import dev.melvetix.repika.ui.components.SectionHeader

/**
 * Button content is text only, and the labels are hardcoded Spanish rather than string resources.
 */
internal val viewFullHistoryLambda: @Composable RowScope.() -> Unit = {
    Text("Ver todo el historial")
}

internal val backToProgressLambda: @Composable RowScope.() -> Unit = {
    Text("Volver a Progreso")
}

/**
 * Two children with no wrapping layout, sharing one lazy item.
 */
internal val sessionDetailHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Detalle de sesión")
    Text(
        "Consulta histórica · sólo lectura",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * These status items take no arguments, so their messages are fixed text.
 */
internal val loadingSessionLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingState("Consultando sesión…")
}

internal val sessionUnavailableLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Esta sesión no está disponible en el historial.")
}
