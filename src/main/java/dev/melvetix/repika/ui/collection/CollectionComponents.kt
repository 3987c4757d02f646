/*
 * Holds the shared building blocks for the collection screens: shape and gap constants, a heading
 * with an optional subtitle, a pinned save bar, field colours and a dropdown selection field. The
 * field colours keep the container on the surface colour when focused, unfocused and disabled.
 * SelectionField uses them, and so does the name form in RepikaApp. SelectionField keeps its own
 * expanded flag and reports only the chosen value through onSelected. The caller owns which value
 * is selected and must pass the new one back in.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.ui.components.PrimaryAction
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * Shapes and gaps for the collection screens, some taken from the theme tokens and some fixed in
 * dp here.
 */
object CollectionStyle {
    val controlShape = RepikaShapes.control
    val paperShape = RepikaShapes.card
    val pagePadding = 24.dp
    val itemGap = RepikaSpacing.lg
    val sectionGap = 24.dp
}

/**
 * value is what onSelected reports and what SelectionField matches against selected; label is only
 * what the user sees.
 */
data class SelectionOption(val value: String, val label: String)

/** "1 tarjeta", otherwise "N tarjetas". */
fun cardCountLabel(count: Int): String = "$count ${if (count == 1) "tarjeta" else "tarjetas"}"

@Composable
fun CollectionHeader(title: String, subtitle: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) {
        // The heading semantics let screen readers jump between screen titles.
        Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.semantics { heading() })
        // Without a subtitle, only the title is laid out.
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** Save button pinned below a form's scrolling content; it is disabled while busy. */
@Composable
internal fun FormSaveBar(busy: Boolean, label: String, onSave: () -> Unit, enabled: Boolean = true) {
    Surface(Modifier.fillMaxWidth(), shadowElevation = RepikaElevation.paper) {
        // The button is active only when the caller enables it and no save is running; for
        // example, enabled true with busy true still disables it.
        PrimaryAction(label, onSave, enabled && !busy, Modifier.padding(horizontal = CollectionStyle.pagePadding, vertical = RepikaSpacing.md))
    }
}

@Composable
fun collectionFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = MaterialTheme.colorScheme.surface,
    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
    disabledContainerColor = MaterialTheme.colorScheme.surface,
)

/** A read-only field that opens a menu of [options]; the selected one carries a check mark. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectionField(
    label: String,
    selected: String,
    options: List<SelectionOption>,
    onSelected: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
) {
    // Remembered, so the open or closed menu survives recomposition, but it is local to this field
    // and never reported to the caller.
    var expanded by remember { mutableStateOf(false) }
    // Requests to expand while disabled are turned into false, so a disabled field never opens its
    // menu; closing is always allowed.
    ExposedDropdownMenuBox(expanded, { expanded = enabled && it }, modifier) {
        // Shows the label of the option whose value equals selected; when none matches, the text
        // stays empty and the placeholder, if given, shows.
        OutlinedTextField(
            value = options.firstOrNull { it.value == selected }?.label.orEmpty(),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, enabled),
            enabled = enabled,
            readOnly = true,
            label = { Text(label) },
            placeholder = placeholder?.let { { Text(it) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
            shape = CollectionStyle.controlShape,
            colors = collectionFieldColors(),
        )
        // Dismissing the menu from outside it closes it without calling onSelected, so the
        // selection is unchanged.
        ExposedDropdownMenu(expanded, { expanded = false }) {
            // A pick closes the menu before reporting the value. Only the option equal to selected
            // gets the check mark.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label) },
                    onClick = { expanded = false; onSelected(option.value) },
                    trailingIcon = ComposableSingletonsCollectionComponentsKt.selectedCheckMark.takeIf { option.value == selected },
                )
            }
        }
    }
}
