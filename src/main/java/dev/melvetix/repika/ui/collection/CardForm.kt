/*
 * Renders the create/edit card form: a deck picker (or a prompt to create a deck when none exist),
 * a two-sided flashcard whose visible face holds the text field for that side, an expandable list
 * of optional examples, and a save bar. All card data lives in `state.cardInput`, and every edit
 * goes back out through `onChange` as a modified copy. The form keeps only local UI flags: whether
 * saving was attempted, whether examples are expanded, and which face should grab focus after a
 * flip. Flipping runs through `turn`, which drops focus before reporting the new face through
 * `onFaceChange`.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.domain.CardInput
import dev.melvetix.repika.ui.components.FlashcardFace
import dev.melvetix.repika.ui.components.RepikaFlashcard
import dev.melvetix.repika.ui.components.SecondaryAction
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaTextStyles

@Composable
fun CardForm(state: CollectionUiState, onChange: (CardInput) -> Unit, onSave: () -> Unit, onCreateDeck: () -> Unit, onFaceChange: (Boolean) -> Unit){
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val input = state.cardInput
    val requester = remember { FocusRequester() }
    // Keyed on the draft id, so a new draft starts with no errors shown. It becomes true only when
    // save is pressed, and from then on blank fields are flagged.
    var attempted by rememberSaveable(state.cardDraftId) { mutableStateOf(false) }
    // Starts expanded when the draft already has example entries, even blank ones. For example, a
    // list holding one empty string still opens expanded.
    var examplesExpanded by rememberSaveable(state.cardDraftId) { mutableStateOf(input.examples.isNotEmpty()) }
    // Face whose field should take focus once the card has finished turning to it.
    var focusMissing by remember(state.cardDraftId) { mutableStateOf<FlashcardFace?>(null) }
    // The parent state owns which side is showing; this form only asks to change it through
    // `onFaceChange`.
    val visibleFace = if (state.cardBackVisible) FlashcardFace.BACK else FlashcardFace.FRONT
    // False when the id matches no deck, which includes the case where there are no decks at all.
    // This drives the warning below and disables saving.
    val selectedDeckExists = state.decks.any { it.deck.id == input.deckId }
    // Focus and keyboard are cleared before the flip so no field on the face being turned away
    // stays active. With `focusOpposite`, the target face is recorded so its field is focused once
    // the turn settles. Otherwise any pending request is dropped.
    fun turn(face: FlashcardFace, focusOpposite: Boolean = false) {
        focusManager.clearFocus(force = true)
        keyboard?.hide()
        focusMissing = if (focusOpposite) face else null
        onFaceChange(face == FlashcardFace.BACK)
    }
    // The weighted scrolling column takes the leftover height, so the save bar stays pinned below
    // the form.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(CollectionStyle.pagePadding), verticalArrangement = Arrangement.spacedBy(CollectionStyle.itemGap)) {
            CollectionHeader(if (state.editingCardId == null) "Crear tarjeta" else "Editar tarjeta")
            if (state.decks.isEmpty()) PaperPanel {
                Text("Primero, un lugar para tu tarjeta.", style = MaterialTheme.typography.titleMedium)
                Text("Crea un mazo para guardar tus palabras o ideas.")
                Button(onClick = onCreateDeck, enabled = !state.busy) { Text("Crear mazo") }
            } else CardDeckSelector(state.decks, input.deckId, !state.busy) { selected -> focusManager.clearFocus(); keyboard?.hide(); onChange(input.copy(deckId = selected)) }
            if (!selectedDeckExists) Text("Selecciona un mazo válido para guardar.", color = MaterialTheme.colorScheme.error)
            RepikaFlashcard(
                front = input.frontText,
                back = input.backText,
                face = visibleFace,
                onFaceChange = { face -> turn(face) },
                flipEnabled = !state.busy,
                modifier = Modifier.widthIn(max = 360.dp),
                faceContent = { visible, settled ->
                    val isFront = visible == FlashcardFace.FRONT
                    LaunchedEffect(visible, settled, focusMissing) {
                        // Fires only after the flip animation has settled on the face that was
                        // requested. Clearing `focusMissing` afterwards makes the request run once
                        // rather than on every recomposition.
                        if (settled && focusMissing == visible) {
                            requester.requestFocus()
                            keyboard?.show()
                            focusMissing = null
                        }
                    }
                    Text(if (isFront) "Frente" else "Reverso", style = MaterialTheme.typography.labelMedium)
                    TextField(
                        value = if (isFront) input.frontText else input.backText,
                        onValueChange = { text -> onChange(if (isFront) input.copy(frontText=text) else input.copy(backText=text)) },
                        modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag(if (isFront) "card_front_input" else "card_back_input"),
                        enabled = !state.busy && settled,
                        readOnly = false,
                        textStyle = if (isFront) RepikaTextStyles.flashcardWord else MaterialTheme.typography.bodyMedium,
                        label = { Text(if (isFront) "Palabra o expresión" else "Significado") },
                        supportingText = if (attempted && (if (isFront) input.frontText else input.backText).isBlank()) { { Text("Campo obligatorio") } } else null,
                        isError = attempted && (if (isFront) input.frontText else input.backText).isBlank(),
                        maxLines = 8,
                        minLines = 2,
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent,
                        ),
                    )
                },
            )
            // Shown only when the front is blank and the back is showing. A blank front that is
            // already visible gets its error inside its own field. The button flips to the front
            // and focuses its field.
            if (attempted && input.frontText.isBlank() && visibleFace != FlashcardFace.FRONT) { Text("Falta la palabra o expresión.", color=MaterialTheme.colorScheme.error); TextButton(onClick = { turn(FlashcardFace.FRONT, true) }, enabled = !state.busy) { Text("Completar palabra") } }
            // Mirror of the front case: a blank meaning on the hidden back side gets a link that
            // turns the card over and focuses that field.
            if (attempted && input.backText.isBlank() && visibleFace != FlashcardFace.BACK) { Text("Falta el significado.", color=MaterialTheme.colorScheme.error); TextButton(onClick = { turn(FlashcardFace.BACK, true) }, enabled = !state.busy) { Text("Completar significado") } }
            Divider(color = MaterialTheme.colorScheme.outlineVariant)
            TextButton(
                onClick = { examplesExpanded = !examplesExpanded },
                enabled = !state.busy,
                modifier = Modifier.heightIn(min = RepikaSize.touch).testTag("examples_toggle").semantics { contentDescription = if (examplesExpanded) "Expandido" else "Contraído" },
            ) {
                // Only non-blank examples are counted. For example, ["hola", "", " "] shows 1.
                val count = input.examples.count { it.isNotBlank() }
                Text("Ejemplos (opcionales) · $count ${if (examplesExpanded) "−" else "+"}")
            }
            // Each example is edited or removed by its position. The list is copied, changed at
            // that index and sent through `onChange`, so the parent's list is never mutated in
            // place.
            if (examplesExpanded) input.examples.forEachIndexed { index, example ->
                FormField("Ejemplo ${index + 1}", example, !state.busy, { text -> val next=input.examples.toMutableList(); next[index]=text; onChange(input.copy(examples=next)) }, true)
                TextButton(onClick = {val next=input.examples.toMutableList(); next.removeAt(index); onChange(input.copy(examples=next))}, enabled = !state.busy) { Text("Quitar ejemplo ${index+1}") }
            }
            // Appends an empty entry and forces the section open, so the new field is visible at
            // once.
            SecondaryAction("Agregar ejemplo", { examplesExpanded = true; onChange(input.copy(examples=input.examples+""))}, enabled = !state.busy)
        }
        // `attempted` is set before `onSave`, so missing-field errors appear together with the
        // save attempt. The button is only disabled for a missing deck. Blank text does not block
        // the tap here.
        FormSaveBar(state.busy, "Guardar tarjeta", { attempted=true; focusManager.clearFocus(); keyboard?.hide(); onSave() }, enabled = selectedDeckExists)
    }
}
