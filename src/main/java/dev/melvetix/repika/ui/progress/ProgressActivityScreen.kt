package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed in
 * directly.
 */
internal val prevTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text("← Anterior")
}

internal val nextTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Siguiente →")
}

/**
 * Emitted as one lazy item. The Column stacks the three notes with xs spacing.
 */
internal val footnoteItemLambda: @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) {
        Text(
            "Cifra inferior: sesiones completadas. Intensidad: 1, 2 o 3+.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "≈ Actividad sin sesiones completadas · — Sin actividad",
            style = MaterialTheme.typography.bodySmall,
        )
        // Only this note sets its own color.
        Text(
            "Fechas y zonas conservadas al estudiar.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

internal val viewDaySessionsLambda: @Composable RowScope.() -> Unit = {
    Text("Ver sesiones de este día")
}
