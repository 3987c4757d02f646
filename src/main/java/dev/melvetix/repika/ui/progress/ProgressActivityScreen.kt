/*
 * Builds the activity tab of the progress list: a month header with previous and next arrows, a
 * calendar of daily activity, a legend and a card for the selected day. Everything after the month
 * header depends on state.activity, which holds the days of the shown month. Taps flow back to
 * ProgressViewModel through moveMonth, selectDay and historyForDay. ActivityCalendar turns
 * ProgressDates.calendarCells into rows of seven cells, looks each date up in the month's days,
 * colours it by activityIntensity and gives it a spoken date and state.
 */
package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.progress.ActivityMonth
import dev.melvetix.repika.domain.progress.ProgressDates
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

internal val prevTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text("← Anterior")
}

internal val nextTextButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Siguiente →")
}

/**
 * Footnote content that explains the lower figure in each cell and the intensity steps 1, 2 and 3+
 * used by the calendar colours.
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

/**
 * The month header is added even while state.activity is null, so the month can be changed before
 * or during a load. The calendar, legend and day card need the loaded month.
 */
fun LazyListScope.activitySection(
    state: ProgressUiState,
    vm: ProgressViewModel,
) {
    item("month_navigation") {
        Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
            // Formatted with a Spanish locale, so the full Spanish month name is followed by the
            // four-digit year. heading() lets screen readers jump to it.
            Text(
                state.month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.forLanguageTag("es"))),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag("activity_month").semantics { heading() },
            )
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                // Each arrow asks the view model to step one month back or forward. The icons
                // carry the spoken labels because the buttons have no text.
                TextButton(onClick = { vm.moveMonth(-1) }, modifier = Modifier.heightIn(min = RepikaSize.touch)) { Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Mes anterior") }
                TextButton(onClick = { vm.moveMonth(1) }, modifier = Modifier.heightIn(min = RepikaSize.touch)) { Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Mes siguiente") }
            }
        }
    }
    // The let ends the section when activity is null, which leaves only the month header.
    state.activity?.let { month ->
        item("calendar") { ActivityCalendar(month, state.selectedDay, vm::selectDay) }
        item("calendar_legend") {
            Text(
                "Sesiones completadas por día; ≈ indica actividad sin sesiones completadas y — sin actividad.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Tarjeta con el detalle del día seleccionado.
        val detail = month.days.firstOrNull { it.date == state.selectedDay }
        // detail is null when selectedDay is not among month.days, and then no day card is added.
        if (detail != null) {
            item("selected_day") {
                Surface(
                    shape = RepikaShapes.card,
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Column(
                        modifier = Modifier
                            .padding(RepikaSpacing.lg)
                            .testTag("activity_selected_details"),
                        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
                    ) {
                        // The date is interpolated through LocalDate.toString, so it appears in
                        // ISO form with numeric year, month and day.
                        SectionHeader("Actividad del ${detail.date}")
                        ProgressValueRow("Sesiones completadas", detail.completedSessions.toString())
                        ProgressValueRow("Tarjetas evaluadas (primer intento)", detail.cardEvaluations.toString())
                        ProgressValueRow("Aciertos de primer intento", detail.firstCorrect.toString())
                        ProgressValueRow("Tarjetas únicas del día (primer intento)", detail.distinctCards.toString())
                        // The label says this count includes retries, while the evaluations row
                        // above counts only first attempts.
                        ProgressValueRow("Intentos registrados, incluidos reintentos", detail.attempts.toString())
                        // The history link appears only for days with activity. historyForDay
                        // passes this date to the view model, and the history section shows
                        // state.historyDay as a removable day filter.
                        if (detail.hasActivity) {
                            TextButton(
                                onClick = { vm.historyForDay(detail.date) },
                                modifier = Modifier.heightIn(min = RepikaSize.touch),
                            ) { Text("Ver historial con detalle por tarjeta") }
                        } else {
                            Text(
                                "Sin actividad registrada para este día.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the month grid. The selected date gets a border and the selected semantics flag, and onDay
 * receives any tapped date.
 */
@Composable
private fun ActivityCalendar(month: ActivityMonth, selected: LocalDate, onDay: (LocalDate) -> Unit) {
    // Maps each date to its day for a direct lookup per cell. If two entries share a date,
    // associateBy keeps the last one.
    val byDate = month.days.associateBy { it.date }
    // Cells may include null entries, which become empty spacers so that each date lands in its
    // weekday column.
    val cells = ProgressDates.calendarCells(month.month)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Ancho mínimo de 364 dp; en pantallas más estrechas el calendario se desplaza horizontalmente.
        val calendarWidth = maxOf(maxWidth, 364.dp)
        // The horizontal scroll only moves when calendarWidth is larger than the available width.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            Column(Modifier.width(calendarWidth), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) {
                Row(Modifier) {
                    // Column headers run Monday to Sunday with Spanish initials, where X marks
                    // Wednesday.
                    listOf("L", "M", "X", "J", "V", "S", "D").forEach { day ->
                        Text(day, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // chunked(7) leaves a shorter last week when the cell count is not a multiple of
                // seven. For example, 33 cells give four full weeks and one week of five cells,
                // padded with two nulls.
                cells.chunked(7).forEach { week ->
                    Row(Modifier) {
                        // La última semana completa el calendario con celdas vacías para conservar las columnas.
                        (week + List(7 - week.size) { null }).forEach { date ->
                            if (date == null) Spacer(Modifier.weight(1f).height(RepikaSize.touch)) else {
                                // getValue throws if a cell date has no entry in month.days, so
                                // every non-null cell must be a date covered by the month's day
                                // list.
                                val day = byDate.getValue(date)
                                val level = activityIntensity(day)
                                // Level 0 uses the surface colour, 1 the primary container, and 2
                                // a blend 28% of the way from primary container to primary. Any
                                // other level uses full primary.
                                val containerColor = when (level) {
                                    0 -> MaterialTheme.colorScheme.surface
                                    1 -> MaterialTheme.colorScheme.primaryContainer
                                    2 -> lerp(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.primary, 0.28f)
                                    else -> MaterialTheme.colorScheme.primary
                                }
                                // Level 0 gets onSurfaceVariant, level 3 gets onPrimary and every
                                // other level gets onPrimaryContainer.
                                val contentColor = when (level) {
                                    0 -> MaterialTheme.colorScheme.onSurfaceVariant
                                    3 -> MaterialTheme.colorScheme.onPrimary
                                    else -> MaterialTheme.colorScheme.onPrimaryContainer
                                }
                                // The spoken state is either no activity, activity without
                                // completed sessions, or both counts with singular or plural
                                // nouns, such as "1 sesión completada, 4 intentos registrados".
                                val stateLabel = when {
                                    !day.hasActivity -> "Sin actividad registrada"
                                    day.completedSessions == 0 -> "Actividad sin sesiones completadas"
                                    else -> "${counted(day.completedSessions.toLong(), "sesión completada", "sesiones completadas")}, ${counted(day.attempts, "intento registrado", "intentos registrados")}"
                                }
                                // The selected day gets a 2 dp border. On level 3 cells it is
                                // drawn in onPrimary, because a primary border would not show
                                // against the primary fill.
                                Surface(
                                    onClick = { onDay(date) },
                                    shape = RepikaShapes.control,
                                    color = containerColor,
                                    contentColor = contentColor,
                                    border = if (date == selected) BorderStroke(2.dp, if (level == 3) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary) else null,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(2.dp)
                                        .heightIn(min = RepikaSize.touch)
                                        .testTag("activity_day_$date")
                                        .semantics {
                                            // The date is read aloud with a Spanish day, month and
                                            // year pattern. stateDescription carries the activity
                                            // and selected reports the selection.
                                            contentDescription = date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("es")))
                                            stateDescription = stateLabel
                                            this.selected = date == selected
                                        },
                                ) {
                                    Column(Modifier.padding(vertical = RepikaSpacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(date.dayOfMonth.toString(), style = MaterialTheme.typography.bodySmall)
                                        Text(
                                            when {
                                                // The lower figure is the number of completed
                                                // sessions when there are any, ≈ for activity
                                                // without a completed session and — for none,
                                                // matching the legend.
                                                day.completedSessions > 0 -> day.completedSessions.toString()
                                                day.hasActivity -> "≈"
                                                else -> "—"
                                            },
                                            style = MaterialTheme.typography.titleSmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
