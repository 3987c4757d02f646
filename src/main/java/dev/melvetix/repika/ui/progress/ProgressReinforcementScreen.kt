/*
 * Renders the reinforcement part of the progress screen and the detail view for one reinforcement
 * card. reinforcementSection appends items to a caller's LazyColumn: a filter block wired to
 * ProgressViewModel search and ordering, a button that starts free practice through
 * StudyViewModel, the card rows, and a load-more item. Tapping a row passes the card id to
 * vm.openReinforcement, and ReinforcementDetailScreen looks that id up in
 * state.reinforcement.cards, so the detail can only show a card that is still in the loaded list.
 */
package dev.melvetix.repika.ui.progress

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.R
import dev.melvetix.repika.domain.progress.CardProgress
import dev.melvetix.repika.domain.review.ReviewMode
import dev.melvetix.repika.ui.components.EmptyState
import dev.melvetix.repika.ui.components.FlashcardFace
import dev.melvetix.repika.ui.components.LoadingState
import dev.melvetix.repika.ui.components.RepikaFlashcard
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.study.StudyUiState
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing
import dev.melvetix.repika.ui.theme.RepikaTextStyles

import java.util.Locale
import java.util.UUID

/**
 * A plain () -> Unit with no receiver, matching text-field slot types such as placeholder and
 * leadingIcon.
 */
internal val searchFieldPlaceholderLambda: @Composable () -> Unit = {
    Text("Buscar por palabra")
}

/**
 * A null contentDescription marks the icon as decorative, so screen readers skip it.
 */
internal val searchIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search),
        contentDescription = null,
        modifier = Modifier.size(RepikaSize.icon),
    )
}

internal val noReinforcementCardsLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState("No hay tarjetas que necesiten refuerzo.")
}

internal val practiceHardCardsLambda: @Composable RowScope.() -> Unit = {
    Text("Practicar tarjetas difíciles")
}

internal val backToReinforcementLambda: @Composable RowScope.() -> Unit = {
    Text("Volver a Refuerzo")
}

/**
 * Header only. Unlike the session detail header, it has no subtitle line.
 */
internal val hardCardDetailHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    SectionHeader("Detalle de tarjeta difícil")
}

internal val loadingCardLambda: @Composable LazyItemScope.() -> Unit = {
    LoadingState("Consultando tarjeta…")
}

/**
 * Unlike the other empty state, this one passes a second message.
 */
internal val cardNoLongerInReinforcementLambda: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        "Esta tarjeta ya no aparece en Refuerzo.",
        "Puede haber cambiado o haberse eliminado. Tus resultados históricos siguen guardados.",
    )
}

/**
 * Must be called from a LazyColumn content block. The filtered list comes from the caller and is
 * not derived here from reinforcementQuery, so the count and rows show whatever filtering the
 * caller applied. deckIds is only forwarded to the practice setup.
 */
fun LazyListScope.reinforcementSection(
    state: ProgressUiState,
    vm: ProgressViewModel,
    studyState: StudyUiState,
    study: StudyViewModel,
    deckIds: Set<UUID>,
    filtered: List<CardProgress>
) {
    // The filter block is emitted before the null check below, so the search field and order menu
    // stay visible while reinforcement data is still missing.
    item(key = "reinforcement_filters") {
        // Focus manager and keyboard controller are composition locals, so they are read inside
        // the item lambda. The keyboard controller can be null, which is why it is always called
        // with ?.
        val focus = LocalFocusManager.current
        val keyboard = LocalSoftwareKeyboardController.current
        Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
            // Every keystroke goes straight to vm::searchReinforcement. The IME Search action only
            // clears focus and hides the keyboard and does not start a separate search.
            OutlinedTextField(state.reinforcementQuery, vm::searchReinforcement, Modifier.fillMaxWidth().testTag("reinforcement_search"), label = { Text("Buscar") }, leadingIcon = { Text("⌕") }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = androidx.compose.foundation.text.KeyboardActions(onSearch = { focus.clearFocus(); keyboard?.hide() }), singleLine = true, shape = RepikaShapes.control)
            // The menu's open flag lives in remember state, not in ProgressUiState. It resets if
            // this item leaves composition, for example when it is scrolled out of the list.
            var menu by remember { mutableStateOf(false) }
            Box {
                OutlinedButton({ menu = true }, shape = RepikaShapes.control, modifier = Modifier.heightIn(min = RepikaSize.touch).testTag("reinforcement_order")) { Text("Orden: ${state.reinforcementOrder.label} ▾") }
                // Offers every ReinforcementOrder entry in declaration order and prefixes the
                // current one with a check mark. A choice closes the menu first and then calls
                // orderReinforcement. Each test tag uses the lowercase enum name.
                DropdownMenu(menu, { menu = false }) { ReinforcementOrder.entries.forEach { order -> DropdownMenuItem(text = { Text((if (order == state.reinforcementOrder) "✓ " else "") + order.label) }, onClick = { menu = false; vm.orderReinforcement(order) }, modifier = Modifier.testTag("order_${order.name.lowercase()}")) } }
            }
            Text("Refuerzo y vencimiento son distintos. La práctica libre conserva tus fechas.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
    // While reinforcement is null, only the filter block is added, because return just stops
    // adding further items.
    val page = state.reinforcement ?: return
    // An empty page.cards means there are no reinforcement cards at all. An empty filtered list with
    // cards present is handled separately by the count item as "no match".
    if (page.cards.isEmpty()) { item(key = "empty_reinforcement") { Text("Sin tarjetas de refuerzo") }; return }
    item(key = "practice_reinforcement") {
        // Practice is enabled only when the study model is not busy, settings are loaded and no
        // open session exists. A null overview counts as no open session, so busy=false with
        // settings present and overview=null gives an enabled button.
        val canPractice = !studyState.busy && studyState.settings != null && studyState.overview?.openSession == null
        Button({ study.setup(ReviewMode.FREE, deckIds, true) }, enabled = canPractice, modifier = Modifier.fillMaxWidth().heightIn(min = RepikaSize.touch), shape = RepikaShapes.control) { Text("Practicar refuerzo") }
        // Shown only when the button is disabled by an open session, so the user knows where to
        // resume it.
        if (studyState.overview?.openSession != null) Text("Puedes retomar tu sesión abierta desde Inicio.", style = MaterialTheme.typography.bodySmall)
    }
    // The singular form is used only for exactly one card. With zero, it shows "0 tarjetas" and
    // the no-match message below.
    item(key = "reinforcement_count") { Text("${filtered.size} ${if (filtered.size == 1) "tarjeta" else "tarjetas"}", style = MaterialTheme.typography.labelLarge); if (filtered.isEmpty()) Text("No hay tarjetas difíciles con esa palabra.", style = MaterialTheme.typography.bodyMedium) }
    // Only the first reinforcementVisible cards are composed. Keys are card ids, and LazyColumn
    // rejects duplicate keys, so ids must be unique within filtered.
    items(
        items = filtered.take(state.reinforcementVisible),
        key = { it.id }
    ) { card -> ReinforcementRow(card) { vm.openReinforcement(card.id) } }
    // Appears only while hidden cards remain. For example, with 25 filtered and 20 visible it
    // shows the button, and it is disabled while state.loading is true.
    if (filtered.size > state.reinforcementVisible) item(key = "more_reinforcement") { MoreResults("Cargar más tarjetas", !state.loading, vm::moreReinforcement) }
}

/**
 * Clears focus and hides the keyboard before onClick, so the search keyboard does not stay open
 * over the detail. Difficulty uses %.2f with the default locale, so 3.456 is shown as "3.46" or
 * "3,46" depending on the device's decimal separator.
 */
@Composable private fun ReinforcementRow(card: CardProgress, onClick: () -> Unit) { val focus = LocalFocusManager.current; val keyboard = LocalSoftwareKeyboardController.current; Surface({ focus.clearFocus(); keyboard?.hide(); onClick() }, Modifier.fillMaxWidth().testTag("reinforcement_card_${card.id}"), shape = RepikaShapes.control, color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) { Column(Modifier.padding(RepikaSpacing.lg), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) { Row(horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.md), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) { Text(card.front, style = RepikaTextStyles.flashcardPreview, overflow = TextOverflow.Ellipsis, maxLines = 2); Text(card.deckName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1) }; Surface(shape = RepikaShapes.control, color = MaterialTheme.colorScheme.primaryContainer) { Column(Modifier.padding(RepikaSpacing.sm), horizontalAlignment = Alignment.CenterHorizontally) { Text(String.format(Locale.getDefault(), "%.2f", card.difficulty), style = MaterialTheme.typography.titleMedium); Text("Dificultad", style = MaterialTheme.typography.labelSmall) } } }; Text(reinforcementStatus(card), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium); Text("Ver tarjeta →", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) } } }

/**
 * The error item retries through vm::retry. "Tarjeta no encontrada" appears only when the
 * id is missing and the screen is neither loading nor in error. The flip face is saved with
 * rememberSaveable keyed by the card id, so it survives recreation and starts on FRONT for a
 * different card. A null lastScheduledOn is shown as "No disponible".
 */
@Composable fun ReinforcementDetailScreen(state: ProgressUiState, vm: ProgressViewModel) { Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) { TextButton(vm::back, modifier = Modifier.heightIn(min = RepikaSize.touch)) { Text("Volver") }; val card = state.reinforcement?.cards?.firstOrNull { it.id == state.reinforcementId }; LazyColumn(Modifier.fillMaxSize().testTag("reinforcement_detail"), contentPadding = PaddingValues(RepikaSpacing.page), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg)) { item(key = "title") { Text("Refuerzo", style = MaterialTheme.typography.headlineSmall) }; val error = state.error; if (error != null) item(key = "error") { ReadError(error, vm::retry) }; if (state.loading) item(key = "loading") { Text("Cargando…") }; if (card == null) { if (!state.loading && state.error == null) item { Text("Tarjeta no encontrada") } } else { item(key = "content") { var face by androidx.compose.runtime.saveable.rememberSaveable(card.id.toString()) { mutableStateOf(FlashcardFace.FRONT) }; Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) { Text(card.deckName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.testTag("reinforcement_deck_label")); RepikaFlashcard(card.front, card.back, face, { face = it }) } }; if (card.examples.isNotEmpty()) item(key = "examples") { Column(Modifier.testTag("reinforcement_examples"), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) { SectionHeader("Ejemplos"); card.examples.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) } } }; item(key = "current_progress") { Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg)) { SectionHeader("Estado programado actual"); Text(reinforcementStatus(card), color = MaterialTheme.colorScheme.primary); ProgressValueRow("Dificultad actual", String.format(Locale.getDefault(), "%.2f", card.difficulty)); ProgressValueRow("Aciertos programados", card.scheduledCorrect.toString()); ProgressValueRow("Fallos programados", card.scheduledFailed.toString()); ProgressValueRow("Última evaluación programada", card.lastScheduledOn?.toString() ?: "No disponible"); ProgressValueRow("Próximo repaso individual", card.nextReviewDate.toString()); Text("Consulta de sólo lectura. Los aciertos de práctica libre no cambian estos valores.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } } } } }
