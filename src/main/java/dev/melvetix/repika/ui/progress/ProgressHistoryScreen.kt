/*
 * Holds the history list of the progress screen, the read-only detail of one session and the text
 * helpers shared by the progress views. historySection adds a heading with an optional day filter,
 * one card per session in state.history and a load-more button, and tapping a card calls
 * vm.openSession. HistoryDetailScreen then renders state.detail as a summary plus a
 * HistoricalCardCarousel, which asks vm.moreCards for further cards, next to any error or loading
 * item. The label functions turn enums, nullable instants and deck references into Spanish text,
 * with a fallback for each missing value.
 */
package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.progress.HistoricalDeck
import dev.melvetix.repika.domain.progress.ProgressDates
import dev.melvetix.repika.domain.progress.SessionHistory
import dev.melvetix.repika.domain.review.EvaluationMethod
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.ReviewResult
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudyContext
import dev.melvetix.repika.ui.components.EmptyState
import dev.melvetix.repika.ui.components.LoadingState
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

internal val viewFullHistoryLambda: @Composable RowScope.() -> Unit = {
    Text("Ver todo el historial")
}

internal val backToProgressLambda: @Composable RowScope.() -> Unit = {
    Text("Volver a Progreso")
}

internal val sessionDetailHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Detalle de sesión")
    Text(
        "Consulta histórica · sólo lectura",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val loadingSessionLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingState("Consultando sesión…")
}

/** The loading item of the session detail. */
@Composable
internal fun LazyItemScope.ReadLoading() = loadingSessionLambda()

internal val sessionUnavailableLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState("Esta sesión no está disponible en el historial.")
}

/**
 * Appends history items to the caller's LazyColumn. Nothing after the heading is added until
 * state.history is set.
 */
internal fun LazyListScope.historySection(
    state: ProgressUiState,
    vm: ProgressViewModel,
) {
    item(key = "history_heading") {
        SectionHeader("Historial de sesiones")
        // With a day filter active, the heading also names that day and offers a button that
        // clears the filter by passing null to historyForDay.
        state.historyDay?.let { day ->
            Text(
                text = "Actividad del $day",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = { vm.historyForDay(null) },
                modifier = Modifier.heightIn(min = RepikaSize.touch),
            ) { Text("Quitar filtro de día") }
        }
    }
    val history = state.history
    if (history != null) {
        // The empty message depends on the filter: no sessions at all, or none on the filtered
        // day. The items call below still runs and adds nothing for an empty list.
        if (history.sessions.isEmpty()) {
            item(key = "empty_history") {
                EmptyState(
                    title =
                        if (state.historyDay == null) {
                            "Todavía no hay sesiones iniciadas."
                        } else {
                            "No hay sesiones registradas para este día."
                        },
                )
            }
        }
        // Items are keyed by session id, so ids must be unique across the loaded sessions, because
        // LazyColumn rejects duplicate keys.
        items(
            items = history.sessions,
            key = { it.id },
        ) { session ->
            Surface(
                onClick = { vm.openSession(session.id) },
                shape = RepikaShapes.control,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                modifier = Modifier.fillMaxWidth().testTag("history_session_${session.id}"),
            ) {
                Column(
                    modifier = Modifier.padding(RepikaSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
                ) {
                    // Each start time is shown in the zone captured with that session, not in the
                    // device's current zone.
                    Text(
                        text = historyTime(session.startedAt, session.zoneId),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = modeLabel(session.mode),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Only COMPLETED gets the check mark. Every other status, including PAUSED and
                    // ABANDONED, gets the clock symbol.
                    Text(
                        text =
                            (if (session.status == SessionStatus.COMPLETED) "✓ " else "◷ ") +
                                statusLabel(session.status),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // counted uses the singular only for exactly one, so 1 gives "1 tarjeta
                    // evaluada" and 0 gives "0 tarjetas evaluadas".
                    Text(
                        text =
                            "${counted(session.evaluatedCards, "tarjeta evaluada", "tarjetas evaluadas")} · " +
                                "Aciertos / fallos iniciales: ${session.firstCorrect} / ${session.firstFailed}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The recoveries line appears only when at least one recovery exists.
                    if (session.recoveries > 0) {
                        Text(
                            text = "Recuperaciones: ${session.recoveries}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Fewer logged first attempts than evaluated cards, such as 8 against 10,
                    // marks this session's attempt history as incomplete.
                    if (session.loggedFirstAttempts < session.evaluatedCards) {
                        Text(
                            text = "Historial de intentos incompleto",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        text = "Ver detalle →",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // Load more is offered while history.hasMore is true and is disabled during any load.
        if (history.hasMore) {
            item(key = "more_sessions") {
                MoreResults(
                    label = "Cargar más sesiones",
                    enabled = !state.loading,
                    onClick = vm::moreHistory,
                )
            }
        }
    }
}

/**
 * Shows one session read-only. The back button sits outside the LazyColumn, so it stays visible
 * while the list scrolls.
 */
@Composable
internal fun HistoryDetailScreen(
    state: ProgressUiState,
    vm: ProgressViewModel,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        TextButton(
            onClick = { vm.back() },
            modifier = Modifier.heightIn(min = RepikaSize.touch),
        ) { Text("Volver") }
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("history_detail"),
            contentPadding = PaddingValues(RepikaSpacing.page),
            verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
        ) {
            item(key = "detail_header") {
                Text(
                    text = "Detalle de sesión",
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // The error item is added above the content with retry wired to vm.retry. It can
            // appear together with the loading item and the detail.
            state.error?.let { error ->
                item(key = "detail_error") {
                    ReadError(
                        message = error,
                        retry = vm::retry,
                    )
                }
            }
            // While loading, this item appears even if an earlier detail is still shown. The
            // carousel below receives the same loading flag and disables its next button.
            if (state.loading) {
                item(key = "detail_loading") { ReadLoading() }
            }
            val detail = state.detail
            // The empty message appears only when nothing else accounts for the missing detail: no
            // load is running and there is no error.
            if (!state.loading && state.error == null && detail == null) {
                item(key = "detail_empty") {
                    EmptyState("El detalle no está disponible.")
                }
            }
            // The summary and the carousel are both added only once a detail exists, as two
            // separate list items.
            if (detail != null) {
                item(key = "detail_summary") {
                    SessionSummary(detail.session)
                }
                item(key = "detail_carousel") {
                    HistoricalCardCarousel(
                        detail = detail,
                        loading = state.loading,
                        onMore = vm::moreCards,
                    )
                }
            }
        }
    }
}

/**
 * Summary card for the session, with a toggle that reveals the stored context, zone, finish time,
 * methods and decks.
 */
@Composable
private fun SessionSummary(history: SessionHistory) {
    // Expanded state is kept per session across configuration changes.
    var expanded by rememberSaveable(history.id.toString()) { mutableStateOf(false) }
    Surface(
        shape = RepikaShapes.hero,
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(RepikaSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
        ) {
            Text(
                text = historyTime(history.startedAt, history.zoneId),
                style = MaterialTheme.typography.labelLarge,
            )
            SectionHeader("${modeLabel(history.mode)} · ${statusLabel(history.status)}")
            // The left number is evaluatedCards and the plural follows participants, so 3
            // evaluated out of 10 reads "3 de 10 tarjetas evaluadas".
            Text(
                text = "${history.evaluatedCards} de ${counted(
                    history.participants,
                    "tarjeta evaluada",
                    "tarjetas evaluadas",
                )}",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text =
                    "Aciertos / fallos iniciales: ${history.firstCorrect} / ${history.firstFailed} " +
                        "· Recuperaciones: ${history.recoveries}",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier.heightIn(min = RepikaSize.touch),
            ) { Text(if (expanded) "Ocultar datos de la sesión" else "Ver datos de la sesión") }
            // A missing context or finish time in this hidden block shows "No disponible".
            if (expanded) {
                Text(
                    text = "Contexto: ${history.context?.name ?: "No disponible"}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Zona capturada: ${history.zoneId}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Finalización: ${history.finishedAt?.let { historyTime(it, history.zoneId) } ?: "No disponible"}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Método solicitado: ${methodLabel(history.requestedMethod)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // An empty usedMethods list shows "No disponible" instead of an empty string.
                // Otherwise the method labels are joined with commas.
                val usedMethods =
                    history.usedMethods
                        .takeIf { it.isNotEmpty() }
                        ?.joinToString(", ") { methodLabel(it) }
                        ?: "No disponible"
                Text(
                    text = "Métodos usados: $usedMethods",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = deckLabels(history.decks),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Same check as in the list card: fewer logged first attempts than evaluated cards
            // marks the detail as partial.
            if (history.loggedFirstAttempts < history.evaluatedCards) {
                Text(
                    text =
                        "Detalle parcial conservado en SessionCard; las estadísticas globales sólo " +
                            "cuentan ReviewLog.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This note is shown only for the LEGACY study context.
            if (history.context == StudyContext.LEGACY) {
                Text(
                    text =
                        "LEGACY: el mazo anterior a v4 puede no estar disponible o reflejar la pertenencia al " +
                            "migrar. Su nombre histórico no se conserva.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * When ProgressDates.localTime gives null, the fallback text is shown instead of a time. The
 * pattern uses Spanish month abbreviations and a 24-hour clock.
 */
internal fun historyTime(
    at: Instant,
    zoneId: String,
): String =
    ProgressDates
        .localTime(at, zoneId)
        ?.format(DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm", Locale.forLanguageTag("es")))
        ?: "Fecha local no disponible"

/**
 * Joins the count and the noun. Only exactly 1 takes the singular, so 0 and 2 both use the plural.
 */
internal fun counted(
    count: Long,
    singular: String,
    plural: String,
): String = "$count ${if (count == 1L) singular else plural}"

/**
 * Each of these when expressions covers every enum entry plus null, so a new enum entry fails
 * compilation here until it gets a label.
 */
internal fun modeLabel(mode: ReviewMode?): String =
    when (mode) {
        ReviewMode.FREE -> "Práctica libre"
        ReviewMode.SCHEDULED -> "Programada"
        null -> "Tipo no disponible"
    }

internal fun methodLabel(method: EvaluationMethod?): String =
    when (method) {
        EvaluationMethod.CLASSIC -> "Tarjeta clásica"
        EvaluationMethod.MULTIPLE_CHOICE -> "Tres opciones"
        null -> "No disponible"
    }

/**
 * FINISHED is described as partially finished, which keeps it distinct from COMPLETED. Null gets
 * its own text.
 */
internal fun statusLabel(status: SessionStatus?): String =
    when (status) {
        SessionStatus.PREPARED -> "Sin iniciar"
        SessionStatus.ACTIVE -> "En curso"
        SessionStatus.PAUSED -> "Pausada"
        SessionStatus.FINISHED -> "Finalizada parcialmente"
        SessionStatus.COMPLETED -> "Completada"
        SessionStatus.ABANDONED -> "Abandonada"
        null -> "Estado no disponible"
    }

/**
 * attempted only matters for a null result. It gives "No disponible" when an attempt is known but
 * its result is missing, and "Sin evaluar" when there was no attempt.
 */
internal fun resultLabel(
    result: ReviewResult?,
    attempted: Boolean,
): String =
    when (result) {
        ReviewResult.CORRECT -> "Recordada"
        ReviewResult.INCORRECT -> "Necesitó refuerzo"
        null -> if (attempted) "No disponible" else "Sin evaluar"
    }

/**
 * Each deck uses its current name if present, then its id, then a generic text, and the labels are
 * joined with " · ". An empty list gives a single sentence instead.
 */
internal fun deckLabels(decks: List<HistoricalDeck>): String {
    if (decks.isEmpty()) return "Mazos históricos: no disponibles"
    return decks.joinToString(separator = " · ") { deck ->
        when {
            deck.currentName != null -> "Mazo (nombre actual): ${deck.currentName}"
            deck.id != null -> "Mazo original ${deck.id}: nombre no disponible"
            else -> "Mazo histórico no disponible"
        }
    }
}
