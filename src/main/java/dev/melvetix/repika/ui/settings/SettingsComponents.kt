/*
 * Draws a settings row showing a title, the label of the option whose value matches value, and a
 * description. A tap opens a dialog of radio rows, and picking one closes the dialog before
 * reporting the value through onSelected. The row keeps no copy of the selection, so the mark
 * moves only when the caller passes a new value.
 */
package dev.melvetix.repika.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.ui.collection.SelectionOption
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * A setting with its chosen option and a description. Tapping the row opens a dialog with the
 * options; picking one closes it and hands its value to [onSelected].
 */
@Composable
fun SettingsChoiceRow(
    title: String,
    value: String,
    options: List<SelectionOption>,
    description: String,
    enabled: Boolean,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saveable, so an open dialog stays open across rotation.
    var choosing by rememberSaveable { mutableStateOf(false) }
    // clickable comes before padding, so the whole padded area takes the tap. A disabled row
    // ignores taps and cannot open the dialog.
    Column(
        modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button) { choosing = true }
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs),
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // If no option matches, the line is empty. If several options share the value, the first
        // one's label is shown.
        Text(options.firstOrNull { it.value == value }?.label.orEmpty(), color = MaterialTheme.colorScheme.primary)
        Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Both the close button and dismissal only hide the dialog and leave the choice unchanged.
    if (choosing) AlertDialog(
        onDismissRequest = { choosing = false },
        confirmButton = { TextButton({ choosing = false }, content = ComposableSingletonsSettingsComponentsKt.closeLabel) },
        title = { Text(title) },
        text = {
            Column(Modifier.selectableGroup()) {
                // Every row compares against the caller's value, so the radio that is on reflects
                // the value as passed, not a local pick.
                options.forEach { option ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = RepikaSize.touch)
                            .selectable(option.value == value, enabled = enabled, role = Role.RadioButton) {
                                // The dialog closes before the callback, so it is already hidden
                                // even if the caller recomposes with a new value.
                                choosing = false
                                onSelected(option.value)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null leaves the row as the one touch target.
                        RadioButton(option.value == value, onClick = null, enabled = enabled)
                        // The label is part of the selectable row, so tapping the text selects as
                        // well.
                        Text(option.label, Modifier.padding(start = RepikaSpacing.md))
                    }
                }
            }
        },
    )
}
