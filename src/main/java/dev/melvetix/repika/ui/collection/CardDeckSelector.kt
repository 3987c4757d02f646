/*
 * Renders a deck picker with two ways to choose: a horizontal strip of quick-pick chips, and a
 * button that opens a dialog for searching every deck by name. The selection is not held here.
 * Chips and dialog rows only report an id through onSelect, and the highlight moves only once the
 * caller passes the new id back as selectedId. A launched effect keyed on that id and on the chip
 * ids scrolls the strip so the selected chip stays visible. The dialog's open flag and its search
 * text are kept in saveable state, so both survive configuration changes.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.domain.normalizedText
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing
import dev.melvetix.repika.ui.theme.deckColors

import java.util.UUID

/**
 * Every chip and dialog row ignores taps while enabled is false, and so does the search button.
 */
@Composable
fun CardDeckSelector(
    decks: List<DeckSummary>,
    selectedId: UUID?,
    enabled: Boolean,
    onSelect: (UUID) -> Unit,
) {
    // The query is never reset when the dialog closes, so reopening the dialog shows the previous
    // filter text and its results.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // This is null when selectedId is null or matches no deck; then no chip is highlighted and the
    // button announces "Sin seleccionar".
    val selected = decks.firstOrNull { it.deck.id == selectedId }
    // The first decks plus the selected one, without duplicates.
    val quickDecks = (decks.take(6) + listOfNotNull(selected)).distinctBy { it.deck.id }
    // For example, with ten decks and the ninth selected, the strip holds seven chips with the
    // selected one last. If the selected deck is among the first six, distinctBy drops the repeat
    // and six chips remain.
    val scrollState = rememberLazyListState()
    // The effect restarts whenever the selection or the set of chip ids changes. indexOfFirst
    // returns -1 when nothing is selected, and the guard then skips scrolling.
    LaunchedEffect(selectedId, quickDecks.map { it.deck.id }) {
        val index = quickDecks.indexOfFirst { it.deck.id == selectedId }
        if (index >= 0) scrollState.animateScrollToItem(index)
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Mazo", style = MaterialTheme.typography.labelLarge)
            TextButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .testTag("deck_picker")
                    .heightIn(min = RepikaSize.touch)
                    .semantics {
                        // The button text only shows a count, so the current deck name is exposed
                        // to accessibility services as the state description.
                        stateDescription = selected?.deck?.name ?: "Sin seleccionar"
                        contentDescription = "Buscar mazo"
                    },
                enabled = enabled,
            ) {
                // The count covers all decks, not just the chips in the strip.
                Text("Buscar (${decks.size})", style = MaterialTheme.typography.labelLarge)
            }
        }
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            state = scrollState,
            horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
        ) {
            // Items are keyed by deck id so chips keep their identity when the list changes.
            // quickDecks is already distinct, which keeps these keys unique.
            items(quickDecks, key = { it.deck.id.toString() }) { deck ->
                val colors = deckColors(deck.deck.id)
                val isSelected = deck.deck.id == selectedId
                // The selected chip takes the deck's own container, content and accent colors with
                // a 2dp border. Every other chip uses the neutral surface colors with a 1dp
                // outline.
                Surface(
                    shape = RepikaShapes.control,
                    color = if (isSelected) colors.container else MaterialTheme.colorScheme.surface,
                    contentColor = if (isSelected) colors.content else MaterialTheme.colorScheme.onSurface,
                    border = BorderStroke(
                        if (isSelected) 2.dp else 1.dp,
                        if (isSelected) colors.accent else MaterialTheme.colorScheme.outline,
                    ),
                ) {
                    // Width is capped at 192dp and height kept at least touch size. selectable
                    // with Role.RadioButton inside the row's selectableGroup exposes the chips as
                    // a single radio group.
                    Row(
                        modifier = Modifier
                            .widthIn(max = 192.dp)
                            .heightIn(min = RepikaSize.touch)
                            .testTag("deck_option_${deck.deck.id}")
                            .selectable(
                                selected = isSelected,
                                enabled = enabled,
                                role = Role.RadioButton,
                                onClick = { onSelect(deck.deck.id) },
                            )
                            .padding(horizontal = RepikaSpacing.md, vertical = RepikaSpacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The check mark is visual only. Its semantics are cleared because
                        // selectable already reports the selected state.
                        if (isSelected) Text("✓", modifier = Modifier.clearAndSetSemantics { })
                        // Long names wrap to at most two lines and are then ellipsized.
                        Text(
                            deck.deck.name,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }

    // Dismissing the dialog or pressing "Cerrar" only hides it; the selection is left unchanged.
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            confirmButton = {
                TextButton(onClick = { expanded = false }) { Text("Cerrar") }
            },
            title = { Text("Buscar mazo") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().testTag("deck_search_dialog"),
                        label = { Text("Buscar") },
                        singleLine = true,
                    )
                    // The filter is recomputed on each recomposition from the full deck list.
                    // normalizedText is applied to both the name and the query, so they are
                    // compared in the same form.
                    val filteredDecks = decks.filter { it.deck.name.normalizedText().contains(query.normalizedText()) }
                    if (filteredDecks.isEmpty()) {
                        // The message appears above the list, which is still composed but empty.
                        Text("No hay mazos que coincidan.")
                    }
                    // Height is capped at 320dp, so a long result list scrolls inside the dialog
                    // instead of growing it.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp)
                            .selectableGroup(),
                        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs),
                    ) {
                        // Keys here come straight from decks, so the LazyColumn throws if two
                        // decks share an id. A tap closes the dialog first and then reports the
                        // id.
                        items(filteredDecks, key = { it.deck.id.toString() }) { deck ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = deck.deck.id == selectedId,
                                        enabled = enabled,
                                        role = Role.RadioButton,
                                        onClick = {
                                            expanded = false
                                            onSelect(deck.deck.id)
                                        },
                                    )
                                    .padding(vertical = RepikaSpacing.sm)
                                    .heightIn(min = RepikaSize.touch),
                                horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // onClick is null so the row's selectable handles taps alone. The
                                // radio button is an indicator and not a second click target.
                                RadioButton(
                                    selected = deck.deck.id == selectedId,
                                    onClick = null,
                                    enabled = enabled,
                                )
                                // weight(1f) gives the name all of the row's remaining width
                                // beside the radio button.
                                Text(deck.deck.name, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            },
        )
    }
}
