/*
 * Renders the collection area from the view model's state: an optional back button, an error
 * message, then a loading, error or route-specific body, with confirmation dialogs drawn on top.
 * CollectionScreen collects CollectionViewModel.state, chooses the route to draw, and hands that
 * state and view-model callbacks to the deck list, deck detail, card detail and form composables.
 * User actions go back to the view model only through those callbacks, and the composables redraw
 * when the new state arrives. The shared busy flag disables many controls while an operation runs,
 * and deletePrompt and duplicates in the state decide which dialogs CollectionDialogs shows.
 */
package dev.melvetix.repika.ui.collection

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.Flashcard
import dev.melvetix.repika.domain.normalizedText
import dev.melvetix.repika.ui.components.LoadingState
import dev.melvetix.repika.ui.components.PaperCard
import dev.melvetix.repika.ui.components.PrimaryAction
import dev.melvetix.repika.ui.components.SecondaryAction
import dev.melvetix.repika.ui.home.HomeScreen
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing
import dev.melvetix.repika.ui.theme.RepikaTextStyles
import java.time.LocalDate
import java.util.UUID

@Composable
fun CollectionScreen(
    viewModel: CollectionViewModel,
    displayName: String,
    studyActions: @Composable (UUID?) -> Unit = {},
    mainNavigation: Boolean = false,
    homeContent: (@Composable () -> Unit)? = null,
    mainRoot: CollectionRoute? = null,
    deckReviewDates: Map<UUID, LocalDate> = emptyMap(),
    overdueDecks: Set<UUID> = emptySet(),
    contentBottomPadding: Dp = 0.dp,
) {
    // The state is collected with the lifecycle, so collection pauses while the screen's lifecycle
    // is below its active state and every change recomposes the whole screen.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // Home and Decks are the two top-level destinations; every other route is a nested screen
    // reached from them.
    val showingMainDestination = uiState.route in setOf(CollectionRoute.Home, CollectionRoute.Decks)
    // When a top-level destination is showing and a mainRoot is given, the caller's choice wins:
    // with state route Decks and mainRoot Home, Home is drawn. Nested routes such as Deck or
    // CardForm are always taken from the state.
    val route = if (showingMainDestination && mainRoot != null) mainRoot else uiState.route
    // Keyed by cardDraftId, so starting a new draft resets the discard prompt to closed; the flag
    // also survives configuration changes.
    val confirmDiscard = rememberSaveable(uiState.cardDraftId) { mutableStateOf(false) }
    // Back is hidden on Home, and with mainNavigation also on Decks, where the caller's navigation
    // handles leaving. For route Deck, showingMainDestination is false, so back is shown whatever
    // mainNavigation is.
    val showBack = uiState.route != CollectionRoute.Home && !(mainNavigation && showingMainDestination)
    // A dirty card form asks for confirmation before leaving
    fun goBack() {
        // Back is ignored while busy so an in-flight save or delete is not interrupted by a route
        // change.
        if (!uiState.busy) {
            // Only the card form is guarded; other routes go straight back without asking.
            if (uiState.route == CollectionRoute.CardForm && uiState.cardFormDirty) confirmDiscard.value = true
            else viewModel.back()
        }
    }
    // The system back gesture is intercepted only when the on-screen back button would be shown,
    // so the two behave the same.
    BackHandler(showBack) { goBack() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = RepikaSize.content).fillMaxSize()) {
            if (showBack) TextButton(::goBack, Modifier.padding(horizontal = 12.dp).heightIn(min = RepikaSize.touch), enabled = !uiState.busy) { Text("Volver") }
            // While a delete prompt is open, the message is shown inside that dialog instead, so
            // it is not displayed twice.
            uiState.message?.takeIf { uiState.deletePrompt == null }?.let { CollectionMessage(it) }
            // Loading takes priority over a data error, and both take priority over any route
            // content.
            if (uiState.loading) Box(Modifier.padding(CollectionStyle.pagePadding), contentAlignment = Alignment.Center) { LoadingState("Abriendo tu colección…") }
            else if (uiState.dataError) Column(Modifier.padding(CollectionStyle.pagePadding), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                PaperCard { Text("No pudimos leer tu colección. Tus datos no se han borrado."); SecondaryAction("Reintentar", viewModel::retry) }
            } else when (route) {
                CollectionRoute.Home -> if (homeContent != null) homeContent() else HomeScreen(
                    displayName,
                    viewModel::showDecks,
                    { viewModel.createCard() },
                    uiState.decks,
                    viewModel::openDeck,
                ) { studyActions(null) }
                CollectionRoute.Decks -> DeckList(uiState, viewModel, overdueDecks, contentBottomPadding)
                CollectionRoute.Deck -> DeckCards(uiState, viewModel, studyActions)
                CollectionRoute.Card -> uiState.cards.firstOrNull { it.id == uiState.cardId }
                    ?.let { CardDetails(it, uiState.busy, viewModel::editCard, viewModel::requestCardDeletion) }
                    ?: Text("La tarjeta no está disponible. Vuelve al mazo para revisar la lista.", modifier = Modifier.padding(24.dp))
                CollectionRoute.DeckForm -> DeckForm(uiState, viewModel::updateDeck, viewModel::saveDeck)
                // key() on the draft id discards all remembered state inside the form when a
                // different draft starts, so fields from one card cannot leak into the next.
                CollectionRoute.CardForm -> key(uiState.cardDraftId) {
                    CardForm(uiState, viewModel::updateCard, { viewModel.saveCard() }, { viewModel.editDeck() }, viewModel::showCardBack)
                }
            }
        }
    }
    // The route check keeps a leftover flag from showing the dialog after the state has already
    // moved away from the form.
    if (confirmDiscard.value && uiState.route == CollectionRoute.CardForm) {
        // Confirm clears the flag before navigating back, so the dialog does not reappear if the
        // form is shown again with the same draft id.
        AlertDialog(onDismissRequest = { confirmDiscard.value = false }, confirmButton = {
            TextButton({ confirmDiscard.value = false; viewModel.back() }, enabled = !uiState.busy) { Text("Descartar") }
        }, dismissButton = { TextButton({ confirmDiscard.value = false }) { Text("Seguir editando") } }, title = { Text("¿Descartar esta tarjeta?") }, text = { Text("Lo que escribiste todavía no se guardó. Si descartas esta tarjeta, se perderá.") })
    }
    // Drawn last so these dialogs sit above the page content and the discard dialog.
    CollectionDialogs(uiState, viewModel)
}

@Composable
fun CollectionMessage(text: String) {
    // A polite live region makes accessibility services announce the message when its text
    // changes, without cutting off current speech.
    Text(text, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp).semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun DeckList(state: CollectionUiState, model: CollectionViewModel, overdue: Set<UUID>, bottomPadding: Dp) {
    val gridState = rememberLazyStaggeredGridState()
    val fontScale = LocalDensity.current.fontScale
    // The query is local UI state saved across configuration changes, not part of the view model.
    var query by rememberSaveable { mutableStateOf("") }
    // Both deck name and query go through normalizedText before the substring match, so the
    // comparison uses the same normalization on each side.
    val decks = state.decks.filter { it.deck.name.normalizedText().contains(query.normalizedText()) }
    BoxWithConstraints {
        // One column for large font scales or narrow widths
        val columns = if (fontScale > 1.2f || maxWidth < 404.dp) 1 else 2
        // The caller's bottom padding is added to the 24dp inset so the last row can scroll clear
        // of anything overlaying the bottom edge.
        LazyVerticalStaggeredGrid(StaggeredGridCells.Fixed(columns), modifier = Modifier.fillMaxSize().testTag("deck_list"), state = gridState, contentPadding = PaddingValues(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 24.dp + bottomPadding), verticalItemSpacing = CollectionStyle.itemGap, horizontalArrangement = Arrangement.spacedBy(CollectionStyle.itemGap)) {
            item(key = "heading", span = StaggeredGridItemSpan.FullLine) { Text("Mis mazos") }
            item(key = "create", span = StaggeredGridItemSpan.FullLine) { Button({ model.editDeck() }, Modifier.heightIn(min = RepikaSize.touch), shape = CollectionStyle.controlShape) { Text("Crear mazo") } }
            item(key = "search", span = StaggeredGridItemSpan.FullLine) { TextField(query, { query = it }, Modifier.fillMaxWidth().testTag("deck_search"), label = { Text("Buscar mazo") }, leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) }, singleLine = true, shape = CollectionStyle.controlShape) }
            // The two empty messages are distinct: an empty collection says there are no decks,
            // while a non-empty collection with no matches reports no results.
            if (state.decks.isEmpty()) item(key = "empty", span = StaggeredGridItemSpan.FullLine) { Text("Aún no tienes mazos.") }
            else if (decks.isEmpty()) item(key = "no_results", span = StaggeredGridItemSpan.FullLine) { Text("Sin resultados.") }
            // Keys use the deck id, so cells keep their identity and state when filtering changes
            // their positions.
            items(decks, key = { it.deck.id.toString() }) { DeckRow(it, it.deck.id in overdue, model) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeckCards(state: CollectionUiState, model: CollectionViewModel, studyActions: @Composable (UUID?) -> Unit) {
    // If the selected deck is no longer in the state, for example after it was removed, a notice
    // is drawn and the rest of the function is skipped.
    val deck = state.decks.firstOrNull { it.deck.id == state.deckId } ?: return Text("Este mazo ya no está disponible. Vuelve a Mis mazos.", modifier = Modifier.padding(24.dp))
    LazyColumn(Modifier.fillMaxSize().testTag("deck_detail"), contentPadding = PaddingValues(RepikaSpacing.page), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg)) {
        item(key = "identity") { DeckIdentityHeader(deck) }
        // The new card is created for this deck's id, unlike the Home shortcut, which calls
        // createCard with no deck.
        item(key = "add_card") { PrimaryAction("Agregar tarjeta", { model.createCard(deck.deck.id) }, !state.busy) }
        item(key = "study") { studyActions(deck.deck.id) }
        item(key = "manage") { FlowRow(horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
            TextButton({ model.editDeck(deck.deck.id) }, Modifier.heightIn(min = RepikaSize.touch), enabled = !state.busy) { Text("Editar mazo") }
            TextButton(model::requestDeckDeletion, Modifier.heightIn(min = RepikaSize.touch), enabled = !state.busy) { Text("Eliminar mazo") }
        } }
        item(key = "cards_heading") { Text("Tarjetas") }
        if (state.cards.isEmpty()) item { Text("Este mazo todavía no tiene tarjetas.") }
        // Card rows are keyed by id; the empty-state item above has no key.
        items(state.cards, key = { it.id.toString() }) { FlashcardRow(it, model) }
    }
}

@Composable
private fun CardDetails(card: Flashcard, busy: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Both flags are saved per card id, so opening another card starts with its meaning hidden and
    // examples collapsed.
    var revealed by rememberSaveable(card.id.toString()) { mutableStateOf(false) }
    var examplesVisible by rememberSaveable(card.id.toString()) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CollectionStyle.pagePadding), verticalArrangement = Arrangement.spacedBy(CollectionStyle.sectionGap)) {
        Text("Tu tarjeta", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        PaperPanel {
            Text("Palabra o expresión", style = MaterialTheme.typography.labelLarge)
            Text(card.frontText, style = RepikaTextStyles.flashcardWord)
        }
        // The meaning, and with it any examples, stays hidden until the user asks to reveal it.
        if (!revealed) OutlinedButton({ revealed = true }, Modifier.heightIn(min = RepikaSize.touch), shape = CollectionStyle.controlShape) { Text("Mostrar significado") }
        else {
            PaperPanel {
                Text("Significado", style = MaterialTheme.typography.labelLarge)
                Text(card.backText, style = MaterialTheme.typography.bodyLarge)
            }
            // The examples toggle is offered only after the meaning is revealed and only when the
            // card has examples.
            if (card.examples.isNotEmpty()) {
                TextButton({ examplesVisible = !examplesVisible }) { Text(if (examplesVisible) "Ocultar ejemplos" else "Ver ejemplos") }
                if (examplesVisible) PaperPanel {
                    Text("Ejemplos", style = MaterialTheme.typography.titleMedium)
                    card.examples.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
                }
            }
        }
        // Edit and delete stay visible but are disabled while busy.
        OutlinedButton(onEdit, Modifier.heightIn(min = RepikaSize.touch), enabled = !busy, shape = CollectionStyle.controlShape) { Text("Editar") }
        TextButton(onDelete, enabled = !busy) { Text("Eliminar") }
    }
}

/** A deck of the list; "Pendiente" marks an overdue deck that has cards. */
@Composable
private fun DeckRow(summary: DeckSummary, overdue: Boolean, model: CollectionViewModel) =
    DeckListItemContent(listOf(summary), model, if (overdue) setOf(summary.deck.id) else emptySet()).item(0)

/**
 * Builds the deck-cards content from a one-element list and renders its first entry, so each row
 * is drawn the same way as in that content.
 */
@Composable
private fun FlashcardRow(card: Flashcard, model: CollectionViewModel) = DeckCardsItemContent(listOf(card), model).item(0)

/**
 * A thin alias that passes the column content straight to PaperCard.
 */
@Composable
fun PaperPanel(content: @Composable ColumnScope.() -> Unit) = PaperCard(content = content)

/**
 * Shows the delete confirmation and the duplicate-card warning, each driven only by state fields
 * and dismissed through dismissDialog.
 */
@Composable
private fun CollectionDialogs(state: CollectionUiState, model: CollectionViewModel) {
    val prompt = state.deletePrompt
    // The title depends on the prompt type; while busy, both buttons are disabled and the confirm
    // label changes to the in-progress text.
    if (prompt != null) AlertDialog(onDismissRequest = model::dismissDialog, dismissButton = { TextButton(model::dismissDialog, enabled = !state.busy) { Text("Cancelar") } }, confirmButton = { TextButton(model::confirmDelete, enabled = !state.busy) { Text(if (state.busy) "Eliminando…" else "Eliminar", color = MaterialTheme.colorScheme.error) } }, title = { Text(if (prompt is DeletePrompt.Deck) "¿Eliminar mazo?" else "¿Eliminar tarjeta?") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Grammatical number follows the count: 1 card uses "su", and 3 cards use "sus"
            // followed by cardCountLabel(3).
            when (prompt) {
                is DeletePrompt.Deck -> Text("Se eliminará el mazo «${prompt.name}» y ${if (prompt.count == 1) "su" else "sus"} ${cardCountLabel(prompt.count)}. Esta acción no se puede deshacer.")
                is DeletePrompt.Card -> Text("Se eliminará «${prompt.front}». Esta acción no se puede deshacer.")
            }
            // Errors raised while a delete prompt is open appear here, which is why the page-level
            // message hides itself during the prompt.
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    })
    // Confirming calls saveCard(true), which goes past this duplicate check; dismissing returns to
    // the form with the draft intact.
    if (state.duplicates.isNotEmpty()) AlertDialog(onDismissRequest = model::dismissDialog, confirmButton = { TextButton({ model.saveCard(true) }, enabled = !state.busy) { Text("Guardar de todos modos") } }, dismissButton = { TextButton(model::dismissDialog, enabled = !state.busy) { Text("Volver al formulario") } }, title = { Text("Tarjeta parecida") }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The count uses the full duplicates list, while at most five are listed below; with 7
        // similar cards, the text says 7 and shows 5.
        Text("Hay ${cardCountLabel(state.duplicates.size)} con una palabra o expresión similar en este mazo. Pueden tener otro significado. Revisa antes de guardar.")
        // Each duplicate shows its front and back so the user can tell whether it is really the
        // same card.
        state.duplicates.take(5).forEach { Text("${it.frontText}\nSignificado: ${it.backText}") }
        Text("Puedes volver al formulario o guardar otra tarjeta sin modificar las existentes.")
    } })
}
