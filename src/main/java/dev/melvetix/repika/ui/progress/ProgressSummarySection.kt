package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * Plain Text, whereas the other loading items use LoadingState.
 */
internal val summaryLoadingLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Consultando tu resumen…")
}

/**
 * Wraps MetricHelp so it can be passed wherever a LazyItemScope item is expected.
 */
internal val metricHelpItemLambda: @Composable LazyItemScope.() -> Unit = {
    MetricHelp()
}

/**
 * Draws nothing. It fills a required composable slot with empty content.
 */
internal val emptyPreviewLambda: @Composable () -> Unit = {}

internal val countingRulesHeaderLambda: @Composable RowScope.() -> Unit = {
    Text("Cómo se cuentan estos datos")
}

/**
 * Scrolls vertically so all five paragraphs stay reachable when they are taller than the given
 * space. Without it, the overflow is clipped.
 */
internal val countingLegendBodyLambda: @Composable () -> Unit = {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
    ) {
        Text(
            "Completadas cuenta sólo sesiones COMPLETED. Las respuestas incluyen los intentos guardados, también en sesiones pausadas, parciales o abandonadas.",
        )
        Text(
            "Tarjetas únicas cuenta cada identidad una vez en toda la historia, incluso si fue eliminada. Primeros intentos cuenta una evaluación por tarjeta y sesión; el reintento no suma otro primero.",
        )
        // For example, 3 first-try correct out of 4 first attempts gives 75%, while 0 attempts
        // shows no percentage.
        Text(
            "Recuperación es un fallo inicial seguido de un reintento correcto. No reemplaza el fallo. El porcentaje divide primeros aciertos entre primeros intentos; sin intentos no hay porcentaje.",
        )
        Text(
            "Las cifras de respuestas proceden de ReviewLog. Un detalle antiguo incompleto conserva la evidencia disponible en SessionCard, sin reconstruirla con el contenido actual.",
        )
        Text(
            "Práctica libre cuenta como actividad y mantiene estadísticas separadas. No modifica dificultad ni fechas. Refuerzo es un estado del motor; pendiente indica que llegó la fecha individual.",
        )
    }
}

internal val countingLegendTitleLambda: @Composable () -> Unit = {
    Text("Qué cuenta cada cifra")
}

internal val closeButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Cerrar")
}
