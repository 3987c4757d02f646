/*
 * Compose screens for the study flow, all reading a StudyUiState and sending user actions to
 * StudyViewModel. StudyHost only forwards its arguments to RepikaNavigation. StudyFlowContent
 * picks a sub-screen from state.route: setup, a live session, or the result of a snapshot.
 * DeckStudySection uses state.overview to offer resuming or ending an unfinished session, or
 * starting scheduled, free or difficult-only practice for one deck. Ending a session goes through
 * EndSessionDialog, and the boolean it returns reaches vm.finish as the discard flag.
 */
package dev.melvetix.repika.ui.study

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.domain.review.StudySnapshot
import dev.melvetix.repika.ui.collection.CollectionHeader
import dev.melvetix.repika.ui.collection.CollectionStyle
import dev.melvetix.repika.ui.collection.CollectionViewModel
import dev.melvetix.repika.ui.collection.PaperPanel
import dev.melvetix.repika.ui.navigation.RepikaNavigation
import dev.melvetix.repika.ui.profile.PersonalizationViewModel
import dev.melvetix.repika.ui.progress.ProgressViewModel
import dev.melvetix.repika.ui.settings.StudySettingsStatus
import dev.melvetix.repika.widget.WidgetOpenRequest
import java.util.UUID

@Composable
fun StudyHost(
    study: StudyViewModel,
    collection: CollectionViewModel,
    displayName: String,
    progress: ProgressViewModel,
    developmentTools: @Composable () -> Unit = {},
    personalization: PersonalizationViewModel? = null,
    reminders: @Composable () -> Unit = {},
    reminderRequest: String? = null,
    widgetRequest: WidgetOpenRequest? = null,
) {
    // Arguments are passed by position, so their order here must keep matching RepikaNavigation's
    // parameter list.
    RepikaNavigation(
        study,
        collection,
        displayName,
        progress,
        developmentTools,
        personalization,
        reminders,
        reminderRequest,
        widgetRequest,
    )
}

@Composable
fun StudyFlowContent(state: StudyUiState, study: StudyViewModel, decks: List<DeckSummary>) {
    // The system back gesture takes the same path as the on-screen button, study.back(). Unlike
    // that button, it is not disabled while state.busy is true.
    BackHandler { study.back() }
    Column(Modifier.widthIn(max = 680.dp).fillMaxSize()) {
        // The label changes with the route: only SESSION uses the pause wording, and every other
        // route offers a return to the collection.
        TextButton(
            study::back,
            Modifier.heightIn(min = 48.dp),
            enabled = !state.busy,
        ) { Text(
            when (state.route) {
                StudyRoute.SESSION -> "Pausar y volver"
                else -> "Volver a la colección"
            },
        ) }
        // A polite live region makes screen readers announce the error when it appears, without
        // cutting off current speech.
        state.error?.let { error ->
            Text(error, Modifier.padding(24.dp).semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error)
        }
        when (state.route) {
            // SETTINGS adds nothing below the back button and error; its content is rendered
            // elsewhere.
            StudyRoute.SETTINGS -> {}
            StudyRoute.SETUP -> StudySetup(state, study, decks)
            StudyRoute.SESSION, StudyRoute.RESULT -> {
                // Loading takes priority over the snapshot. If loading has finished and snapshot
                // is still null, nothing appears below the header. SESSION and RESULT share one
                // snapshot and differ only in which composable renders it.
                if (state.loading) Column(Modifier.padding(24.dp)) {
                    CircularProgressIndicator(); Text("Recuperando sesión…")
                } else state.snapshot?.let { snapshot ->
                    if (state.route == StudyRoute.RESULT) SessionResult(snapshot)
                    else SessionContent(state, snapshot, study)
                }
            }
            else -> {}
        }
    }
}

/** Entrada contextual de estudio dentro del detalle del mazo. */
@Composable
fun DeckStudySection(state: StudyUiState, vm: StudyViewModel, deckId: UUID) {
    // Holds the id of the session waiting for the end-session choice; null means the dialog is
    // hidden.
    var pendingSessionId by remember { mutableStateOf<UUID?>(null) }
    val overview = state.overview
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Tu estudio", style = MaterialTheme.typography.titleMedium)
        StudySettingsStatus(state, vm)
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            TextButton(vm::refreshOverview) { Text("Reintentar") }
        }
        when {
            // The order of these branches matters. A null overview means it is still being
            // fetched. An open session is checked before the per-deck counts, so while one exists
            // the start buttons are hidden and only resume or end is offered.
            overview == null -> Text("Consultando repasos…")
            overview.openSession != null -> {
                // The open session is copied into a local so both click lambdas capture the same
                // non-null value.
                val open = overview.openSession
                Text("Tienes una sesión sin terminar. Tus respuestas están guardadas.")
                Button(
                    { vm.continueSession(open.id) },
                    enabled = !state.busy,
                ) { Text("Continuar repaso") }
                TextButton(
                    { pendingSessionId = open.id },
                    enabled = !state.busy,
                ) { Text("Finalizar sesión pendiente") }
            }
            else -> {
                // A deck missing from either map counts as 0.
                val due = overview.dueByDeck[deckId] ?: 0
                val difficult = overview.difficultByDeck[deckId] ?: 0
                // With due = 1 this reads "1 tarjeta pendiente"; with due = 0 or 2 it uses the
                // plural form.
                Text("$due ${if (due == 1) "tarjeta pendiente" else "tarjetas pendientes"}")
                // The message appears only when the deck has a review date. A deck absent from
                // dueByDeck gets the add-cards prompt even if it has a date; otherwise overdue
                // wins over showing the date.
                overview.deckReviewDates[deckId]?.let { date ->
                    Text(
                        when {
                            deckId !in overview.dueByDeck -> "Agrega tarjetas para estudiar este mazo."
                            deckId in overview.overdueDecks -> "El repaso programado de este mazo está pendiente."
                            else -> "Próximo repaso del mazo: $date"
                        },
                    )
                }
                if (due == 0) Text(
                    "No hay tarjetas con vencimiento individual disponible. Puedes practicar libremente.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A scheduled review needs due cards and an overdue deck. For example, due = 3 on
                // a deck that is not overdue shows only the free-practice buttons.
                if (due > 0 && deckId in overview.overdueDecks)
                    Button(
                        { vm.setup(ReviewMode.SCHEDULED, listOf(deckId)) },
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        enabled = state.settings != null && !state.busy,
                        shape = CollectionStyle.controlShape,
                    ) { Text("Repasar este mazo ahora") }
                // This button is enabled when the deck has any entry in dueByDeck, including a
                // count of 0. Every start button also stays disabled until settings load and while
                // busy.
                OutlinedButton(
                    { vm.setup(ReviewMode.FREE, listOf(deckId)) },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = deckId in overview.dueByDeck && state.settings != null && !state.busy,
                    shape = CollectionStyle.controlShape,
                ) { Text("Práctica personalizada") }
                // Shown only when the deck has difficult cards. It starts free mode with
                // onlyDifficult set, so it restricts the card set and does not create a separate
                // mode.
                if (difficult > 0) TextButton({
                    vm.setup(ReviewMode.FREE, listOf(deckId), onlyDifficult = true)
                }, enabled = state.settings != null && !state.busy) {
                    Text("Practicar tarjetas difíciles ($difficult)")
                }
            }
        }
    }
    // The dialog sits outside the Column and shows only while pendingSessionId is set. Both dismiss
    // and end clear it first, so the dialog closes before finish runs.
    pendingSessionId?.let { pending ->
        EndSessionDialog(state.busy, { pendingSessionId = null }) { discard ->
            pendingSessionId = null; vm.finish(pending, discard)
        }
    }
}

/**
 * Picks the title from the session status: ABANDONED and FINISHED have their own text, and any
 * other status counts as completed. The subtitle comes from the mode.
 */
@Composable private fun SessionResult(snapshot: StudySnapshot) {
    Column(Modifier.weightlessScroll(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        CollectionHeader(
            title = when (snapshot.session.status) {
                SessionStatus.ABANDONED -> "Sesión abandonada"
                SessionStatus.FINISHED -> "Sesión finalizada"
                else -> "Sesión completada"
            },
            subtitle = if (snapshot.session.mode == ReviewMode.SCHEDULED) "Repaso programado" else "Práctica libre",
        )
        PaperPanel {
            Text("Tarjetas estudiadas: ${snapshot.summary.studied}")
            Text("Recordadas al primer intento: ${snapshot.summary.rememberedFirst}")
            Text("Necesitaron refuerzo: ${snapshot.summary.neededReinforcement}")
            Text("No recordadas: ${snapshot.summary.notRemembered}")
            // The unevaluated count is shown only when it is above zero; the other four counts
            // always appear, even at 0.
            if (snapshot.summary.unevaluated > 0) Text("Sin evaluar: ${snapshot.summary.unevaluated}")
        }
        Text(
            "El refuerzo incluye los fallos del primer intento, aunque después hayas recordado la tarjeta.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Only free-mode sessions get this note; scheduled sessions say nothing about their effect
        // on progress.
        if (snapshot.session.mode == ReviewMode.FREE) Text("Esta práctica no cambió tu progreso ni tus próximas fechas de repaso.")
    }
}

/**
 * The boolean passed to onEnd is the discard choice: false saves evaluations and true discards
 * them. While busy, every button is disabled and outside taps do not dismiss the dialog.
 */
@Composable fun EndSessionDialog(busy: Boolean, onDismiss: () -> Unit, onEnd: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The column is capped at 360dp and scrolls, so the three full-height buttons stay
                // reachable on short screens or with large fonts.
                Button(
                    { onEnd(false) },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                ) { Text("Guardar y finalizar") }
                OutlinedButton(
                    { onEnd(true) },
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                ) { Text("Descartar evaluaciones") }
                // Despite its label, this button only calls onDismiss. It closes the dialog and
                // does not resume the session itself.
                TextButton(
                    onDismiss,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !busy,
                ) { Text("Continuar repaso") }
            }
        },
        title = { Text("Finalizar sesión") },
        text = { Text("Elige qué hacer con las tarjetas de esta sesión.") },
    )
}

/**
 * Padding is applied after verticalScroll, so the 24dp inset scrolls with the content instead of
 * framing a fixed viewport. The extension is composable because rememberScrollState must be called
 * during composition.
 */
@Composable private fun Modifier.weightlessScroll() =
    fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)
