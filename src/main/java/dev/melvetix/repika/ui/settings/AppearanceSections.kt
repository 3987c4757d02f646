/*
 * Renders the appearance and accessibility settings from the personalization view model's state.
 * Each choice row shows the current stored value as a string, and a selection copies the current
 * appearance with one field replaced and passes it to vm.appearance. All rows are disabled until
 * state has loaded and while an appearance save is running. When the state carries an error, its
 * text and a retry button follow the sections.
 */
package dev.melvetix.repika.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.melvetix.repika.data.preferences.AppTheme
import dev.melvetix.repika.data.preferences.ReadingSize
import dev.melvetix.repika.ui.collection.SelectionOption
import dev.melvetix.repika.ui.profile.PersonalizationViewModel

@Composable
internal fun AppearanceSections(vm: PersonalizationViewModel) {
    // Collected with the lifecycle, so updates are only gathered while the screen is at least
    // started.
    val state by vm.state.collectAsStateWithLifecycle()
    val appearance = state.appearance
    // Each change is copied from the appearance read in this composition, so rows stay disabled
    // before loading and during a save, when that snapshot may not match the stored values.
    val controlsReady = state.loaded && !state.appearanceSaving

    SettingsSection(title = "Apariencia") {
        // Option values must equal AppTheme constant names: value picks the option via theme.name,
        // and valueOf maps a selection back, throwing IllegalArgumentException for any other
        // string.
        SettingsChoiceRow(
            title = "Tema",
            value = appearance.theme.name,
            options = listOf(
                SelectionOption("SYSTEM", "Automático"),
                SelectionOption("LIGHT", "Claro"),
                SelectionOption("DARK", "Oscuro"),
            ),
            description = "Automático sigue la apariencia de Android. El cambio se aplica en toda Repika.",
            enabled = controlsReady,
            onSelected = { selected ->
                vm.appearance(appearance.copy(theme = AppTheme.valueOf(selected)))
            },
            modifier = Modifier.testTag("appearance_theme"),
        )
    }

    SettingsSection(title = "Accesibilidad") {
        // Booleans travel as "true" and "false"; toBoolean yields true only for "true" ignoring
        // case, so any other value saves false.
        SettingsChoiceRow(
            title = "Contraste",
            value = appearance.highContrast.toString(),
            options = listOf(
                SelectionOption("false", "Estándar"),
                SelectionOption("true", "Elevado"),
            ),
            description = "Refuerza el contraste de textos y bordes en el tema claro y oscuro.",
            enabled = controlsReady,
            onSelected = { selected ->
                vm.appearance(appearance.copy(highContrast = selected.toBoolean()))
            },
            modifier = Modifier.testTag("appearance_contrast"),
        )
        HorizontalDivider()
        // Same name rule as the theme row, applied to ReadingSize constants.
        SettingsChoiceRow(
            title = "Tamaño de lectura",
            value = appearance.readingSize.name,
            options = listOf(
                SelectionOption("SYSTEM", "Seguir el sistema"),
                SelectionOption("LARGE", "Grande"),
                SelectionOption("VERY_LARGE", "Muy grande"),
            ),
            description = "Respeta siempre el tamaño mínimo elegido en Android. Grande y Muy grande amplían el texto cuando el sistema aún no alcanza ese tamaño.",
            enabled = controlsReady,
            onSelected = { selected ->
                vm.appearance(appearance.copy(readingSize = ReadingSize.valueOf(selected)))
            },
            modifier = Modifier.testTag("appearance_reading"),
        )
        HorizontalDivider()
        // Same string-to-boolean mapping as the contrast row.
        SettingsChoiceRow(
            title = "Movimiento",
            value = appearance.reduceMotion.toString(),
            options = listOf(
                SelectionOption("false", "Seguir el sistema"),
                SelectionOption("true", "Reducir movimiento"),
            ),
            description = "Desactiva animaciones decorativas y muestra una imagen estática de GIF y videos. También respeta las animaciones desactivadas en Android.",
            enabled = controlsReady,
            onSelected = { selected ->
                vm.appearance(appearance.copy(reduceMotion = selected.toBoolean()))
            },
            modifier = Modifier.testTag("appearance_motion"),
        )
    }

    // Shown only when error is non-null; the button calls vm.retry directly.
    state.error?.let { error ->
        Text(
            text = error,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onClick = vm::retry) {
            Text("Reintentar")
        }
    }
}
