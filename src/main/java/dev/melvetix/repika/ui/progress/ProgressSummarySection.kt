/*
 * Builds the summary tab of the progress list: a totals card, one attempt statistics card each for
 * scheduled review and for free practice, and a help button. Every item needs state.summary, so
 * summarySection adds nothing while it is null. MetricHelp keeps its open flag in saved state and
 * shows an AlertDialog whose body explains how each figure is counted.
 */
package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.melvetix.repika.domain.progress.AttemptStatistics
import dev.melvetix.repika.ui.components.PaperCard
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.study.StudyUiState
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

internal val summaryLoadingLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Consultando tu resumen…")
}

/**
 * Item content for the help button, passed directly as the content of the metric_help item.
 */
internal val metricHelpItemLambda: @Composable LazyItemScope.() -> Unit = {
    MetricHelp()
}

internal val emptyContentLambda: @Composable () -> Unit = {}

internal val countingRulesButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Cómo se cuentan estos datos")
}

/**
 * The body scrolls vertically, so all five paragraphs stay reachable inside the dialog on short
 * screens or with large fonts.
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

/**
 * The summary's counts, by mode, and how they are counted. Loading and read errors are the items
 * ProgressScreen puts above it; studyState and vm are not needed here.
 */
@Suppress("UNUSED_PARAMETER")
fun LazyListScope.summarySection(
    state: ProgressUiState,
    studyState: StudyUiState,
    vm: ProgressViewModel,
) {
    // Returns without adding items while summary is null. ProgressScreen adds its loading card and
    // error card above this section.
    val summary = state.summary ?: return
    item(key = "summary_totals") {
        PaperCard(Modifier.testTag("summary_totals")) {
            SectionHeader("Tu progreso")
            ProgressValueRow("Sesiones completadas", summary.completedSessions.toString())
            ProgressValueRow("Tarjetas únicas estudiadas", summary.distinctStudiedCards.toString())
            ProgressValueRow("Necesitan refuerzo", summary.needsReinforcement.toString())
            ProgressValueRow("Pendientes hoy", summary.dueCards.toString())
        }
    }
    // Scheduled review and free practice use the same card, each fed its own AttemptStatistics.
    item(key = "summary_scheduled") { AttemptSummary("Repaso programado", summary.scheduled) }
    item(key = "summary_free") { AttemptSummary("Práctica libre", summary.free) }
    item(key = "metric_help", content = metricHelpItemLambda)
}

@Composable
private fun AttemptSummary(
    title: String,
    statistics: AttemptStatistics,
) {
    // With firstAttempts 8 and firstCorrect 6 the percentage row reads "75.0 %". With
    // firstAttempts 0 it reads "Sin evaluaciones".
    PaperCard {
        SectionHeader(title)
        ProgressValueRow("Primeros intentos", statistics.firstAttempts.toString())
        ProgressValueRow("Aciertos / fallos iniciales", "${statistics.firstCorrect} / ${statistics.firstFailed}")
        ProgressValueRow("Recuperaciones", statistics.recoveries.toString())
        ProgressValueRow("Tarjetas únicas", statistics.distinctCards.toString())
        // First correct over first attempts, as the help says; no attempts give no percentage.
        ProgressValueRow(
            "Aciertos de primer intento",
            percentage(statistics.firstAttempts.takeIf { it > 0 }?.let { statistics.firstCorrect * 100.0 / it }),
        )
    }
}

/** A button that opens what each figure counts. */
@Composable
fun MetricHelp() {
    // Saved so an open dialog is shown again after a configuration change.
    var open by rememberSaveable { mutableStateOf(false) }
    TextButton({ open = true }, Modifier.heightIn(min = RepikaSize.touch), content = countingRulesButtonLambda)
    if (open) {
        // Tapping outside the dialog and pressing the close button both clear the same flag.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton({ open = false }, content = closeButtonLambda) },
            title = countingLegendTitleLambda,
            text = countingLegendBodyLambda,
        )
    }
}
