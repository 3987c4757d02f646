/*
 * Builds the form for creating or editing a deck. DeckForm reads the draft DeckInput from
 * CollectionUiState and shows text fields and two language pickers in a scrolling column above a
 * fixed save bar. Each edit copies the draft with one property changed and passes the copy to
 * onChange. The form holds no state of its own, so the caller must feed the new input back through
 * state before the change appears. While state.busy is true, every input is disabled.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import dev.melvetix.repika.domain.DeckInput
import dev.melvetix.repika.ui.theme.RepikaTextStyles

@Composable
internal fun DeckForm(
    state: CollectionUiState,
    onChange: (DeckInput) -> Unit,
    onSave: () -> Unit,
) {
    val draft = state.deckInput
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this scrolling column only the space left over by the save bar, so long
        // content scrolls while the bar stays at the bottom.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(CollectionStyle.pagePadding),
            verticalArrangement = Arrangement.spacedBy(CollectionStyle.itemGap),
        ) {
            // A null editingDeckId marks a new deck, and any id switches the title to editing.
            CollectionHeader(
                title = if (state.editingDeckId == null) "Crear mazo" else "Editar mazo",
                subtitle = "Un lugar para las ideas que quieres recordar.",
            )
            // Each field's callback copies the draft as it was when this composition ran. So edits
            // only build on each other if the caller updates state between them.
            FormField("Nombre del mazo", draft.name, enabled = !state.busy, onChange = { onChange(draft.copy(name = it)) })
            FormField("Descripción (opcional)", draft.description, enabled = !state.busy, onChange = { onChange(draft.copy(description = it)) }, multiline = true)
            Spacer(Modifier.height(4.dp))
            Text("Idiomas · opcional", style = MaterialTheme.typography.labelLarge)
            SelectionField(
                label = "Idioma de las tarjetas",
                selected = draft.sourceLanguage,
                options = languageOptions(draft.sourceLanguage),
                enabled = !state.busy,
                onSelected = { onChange(draft.copy(sourceLanguage = it)) },
                modifier = Modifier.fillMaxWidth().testTag("source_language"),
            )
            SelectionField(
                label = "Idioma de los significados",
                selected = draft.targetLanguage,
                options = languageOptions(draft.targetLanguage),
                enabled = !state.busy,
                onSelected = { onChange(draft.copy(targetLanguage = it)) },
                modifier = Modifier.fillMaxWidth().testTag("target_language"),
            )
            Text(
                text = "Sin especificar también está bien: tu mazo puede ser de cualquier tema.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The save bar sits outside the scrolling column, so it stays reachable however long the
        // form grows.
        FormSaveBar(busy = state.busy, label = "Guardar mazo", onSave = onSave)
    }
}

/**
 * FormField is the shared text input. The multiline, error, helper and front flags select its line
 * limits, keyboard action, supporting text and text style.
 */
@Composable
internal fun FormField(
    label: String,
    value: String,
    enabled: Boolean,
    onChange: (String) -> Unit,
    multiline: Boolean = false,
    error: Boolean = false,
    helper: String? = null,
    front: Boolean = false,
) {
    // The focus manager is read here so that the Next key action can move focus down to the next
    // field.
    val focus = LocalFocusManager.current
    // When error is true, the required-field message replaces any helper text. When helper is null
    // and error is false, no supporting text is shown. Single-line fields get ImeAction.Next,
    // which moves focus down through the form. Multiline fields keep the default action and show
    // two to six lines. front switches to the flashcard preview text style.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        isError = error,
        textStyle = if (front) RepikaTextStyles.flashcardPreview else MaterialTheme.typography.bodyLarge,
        supportingText = if (helper != null || error) {{ Text(if (error) "Este campo es obligatorio." else helper.orEmpty()) }} else null,
        singleLine = !multiline,
        minLines = if (multiline) 2 else 1,
        maxLines = if (multiline) 6 else 1,
        keyboardOptions = KeyboardOptions(imeAction = if (multiline) ImeAction.Default else ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        shape = CollectionStyle.controlShape,
        colors = collectionFieldColors(),
    )
}
