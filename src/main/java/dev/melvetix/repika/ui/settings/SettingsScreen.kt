/*
 * Builds the Compose settings screen for studying, reminders, appearance, backups and development
 * tools. The screen keeps no state of its own besides the scroll position. It renders whatever
 * StudyUiState snapshot it receives and sends each choice to a StudyViewModel setter, turning the
 * chosen option key back into an enum or an Int. SettingsSection gives every group the same header
 * and bordered card. StudySettingsStatus fills the study card while settings are missing or failed
 * to load. The data section leaves the screen through openBackup, which starts BackupActivity with
 * an export or import mode.
 */
package dev.melvetix.repika.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.backup.BackupActivity
import dev.melvetix.repika.data.preferences.DefaultEvaluationMethod
import dev.melvetix.repika.domain.review.ReviewProfile
import dev.melvetix.repika.ui.collection.CollectionHeader
import dev.melvetix.repika.ui.collection.CollectionMessage
import dev.melvetix.repika.ui.collection.SelectionOption
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.profile.PersonalizationViewModel
import dev.melvetix.repika.ui.study.StudyUiState
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSpacing

@Composable
fun StudySettingsStatus(state: StudyUiState, vm: StudyViewModel) {
    // The let block ends with OutlinedButton, which returns Unit, a non-null value, so the elvis
    // branch runs only when settingsError is null. An error therefore takes precedence over the
    // loading text. The trailing else Unit gives the if a value so it can stand as an elvis
    // operand.
    state.settingsError?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // Retry is disabled while busy is true, so it cannot be pressed again while a request is
        // in progress.
        OutlinedButton(onClick = { vm.refreshSettings() }, enabled = !state.busy) {
            Text("Recargar ajustes")
        }
    } ?: if (state.settings == null) {
        Text("Recuperando ajustes de estudio…")
    } else Unit
}

/**
 * Puts a section header above a bordered, elevated card. The content lambda runs in a full-width
 * ColumnScope, so callers can stack rows and dividers directly. The expression body just returns
 * the outer Column's Unit.
 */
@Composable
fun SettingsSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
    SectionHeader(title)
    Surface(
        shape = RepikaShapes.card,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = RepikaElevation.paper,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            content = content,
        )
    }
}

/**
 * bottomPadding is added only to the bottom page inset, so with the default 0.dp all four sides
 * get RepikaSpacing.page. The three slots default to drawing nothing, and personalization defaults
 * to null, which hides the appearance sections.
 */
@Composable
fun SettingsScreen(
    state: StudyUiState,
    vm: StudyViewModel,
    bottomPadding: Dp = 0.dp,
    developmentTools: @Composable () -> Unit = {},
    personalization: PersonalizationViewModel? = null,
    reminders: @Composable () -> Unit = {},
) = Column(
    Modifier
        .fillMaxSize()
        .testTag("settings_list")
        .verticalScroll(rememberScrollState())
        .padding(
            start = RepikaSpacing.page,
            top = RepikaSpacing.page,
            end = RepikaSpacing.page,
            bottom = RepikaSpacing.page + bottomPadding,
        ),
    verticalArrangement = Arrangement.spacedBy(RepikaSpacing.page),
) {
    CollectionHeader("Ajustes", "Tu espacio, a tu ritmo.")

    SettingsSection("Estudio") {
        // When the settings have loaded but settingsError is also set, the error and retry appear
        // above the still-drawn choice rows. When settings is null, only the loading or error
        // status shows.
        if (state.settings == null || state.settingsError != null) {
            // This 20.dp inset matches the horizontal inset used by the dividers between rows.
            Column(Modifier.padding(20.dp)) {
                StudySettingsStatus(state, vm)
            }
        }
        // state.error is separate from settingsError and appears inside the same card whether or
        // not the settings have loaded.
        state.error?.let { CollectionMessage(it) }
        // Each row's value is the current setting turned into the same string key its options use,
        // and onSelected parses the chosen key back. For example, picking "BALANCED_15" calls
        // ReviewProfile.valueOf("BALANCED_15"). valueOf throws IllegalArgumentException for any
        // key that is not an exact constant name, so these keys must track the enum.
        state.settings?.let { settings ->
            SettingsChoiceRow(
                title = "Repetición individual",
                value = settings.profile.name,
                options = listOf(
                    SelectionOption(
                        "FREQUENT_7",
                        "Frecuente · máximo 7 días",
                    ),
                    SelectionOption(
                        "BALANCED_15",
                        "Equilibrado · máximo 15 días",
                    ),
                    SelectionOption(
                        "SPACED_30",
                        "Espaciado · máximo 30 días",
                    ),
                ),
                description = "Es el intervalo máximo de cada tarjeta, no un periodo fijo de espera. Las que necesitan refuerzo vuelven antes. Se aplica a nuevas sesiones programadas; conserva fechas guardadas, sesiones abiertas e historial.",
                enabled = !state.busy,
                onSelected = { vm.setGlobalProfile(ReviewProfile.valueOf(it)) },
                modifier = Modifier.testTag("global_profile"),
            )
            HorizontalDivider(
                Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // The value comes from deckReviewDays.toString() and the selection from it.toInt().
            // Choosing "Cada 15 días" therefore sends 15 to setDeckReviewDays, and a stored 15
            // shows that option as current.
            SettingsChoiceRow(
                title = "Repasos por mazo",
                value = settings.deckReviewDays.toString(),
                options = listOf(
                    SelectionOption("7", "Cada 7 días"),
                    SelectionOption("15", "Cada 15 días"),
                    SelectionOption("30", "Cada 30 días"),
                ),
                description = "Es un calendario distinto del vencimiento individual. La siguiente fecha del mazo se calcula al completar su lote; no exige repasar todo el mazo ni adelanta las fechas de sus tarjetas.",
                enabled = !state.busy,
                onSelected = { vm.setDeckReviewDays(it.toInt()) },
                modifier = Modifier.testTag("deck_frequency"),
            )
            HorizontalDivider(
                Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // Here the key is also the card count, so "20" becomes setSessionSize(20).
            SettingsChoiceRow(
                title = "Tamaño de sesión",
                value = settings.sessionSize.toString(),
                options = listOf(
                    SelectionOption("10", "Corta · 10 tarjetas"),
                    SelectionOption("20", "Normal · 20 tarjetas"),
                    SelectionOption("30", "Larga · 30 tarjetas"),
                ),
                description = "El límite cuenta tarjetas distintas; los reintentos se gestionan aparte. No limita cuántas tarjetas puede contener un mazo. Una sesión iniciada conserva su lote.",
                enabled = !state.busy,
                onSelected = { vm.setSessionSize(it.toInt()) },
                modifier = Modifier.testTag("session_size"),
            )
            HorizontalDivider(
                Modifier.padding(horizontal = 20.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // defaultMethod.name must equal one of these keys, and each key is parsed with
            // DefaultEvaluationMethod.valueOf, under the same exact-name rule as the profile row.
            SettingsChoiceRow(
                title = "Método de evaluación",
                value = settings.defaultMethod.name,
                options = listOf(
                    SelectionOption("CLASSIC", "Tarjeta clásica"),
                    SelectionOption("MULTIPLE_CHOICE", "Tres opciones"),
                    SelectionOption("ASK_EVERY_TIME", "Preguntar cada vez"),
                ),
                description = "Es la modalidad inicial. Puedes cambiarla antes de cada sesión. Preguntar cada vez requiere elegirla en esa ocasión.",
                enabled = !state.busy,
                onSelected = {
                    vm.setDefaultMethod(DefaultEvaluationMethod.valueOf(it))
                },
                modifier = Modifier.testTag("default_method"),
            )
        }
    }

    // The save status appears only once the settings exist. The polite live region lets screen
    // readers announce the switch between "Guardando ajustes…" and "Guardado automático" as busy
    // changes.
    if (state.settings != null) {
        Text(
            if (state.busy) "Guardando ajustes…" else "Guardado automático",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
    }
    // The reminders slot sits between the save status and the appearance sections.
    reminders()

    if (personalization != null) {
        AppearanceSections(personalization)
    }

    SettingsSection("Tus datos") {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
            Text("Conserva una copia local de tu colección y progreso.")
            // LocalContext is a composition local, so it is read here during composition and
            // captured by the click lambdas, which run outside composition.
            val context = LocalContext.current
            Button(onClick = { openBackup(context, "export") }) { Text("Exportar copia") }
            OutlinedButton(onClick = { openBackup(context, "import") }) { Text("Importar copia") }
        }
    }

    // Slot for development tools; empty by default.
    Box(Modifier.fillMaxWidth().testTag("development_section")) {
        // The Box and its test tag are emitted even when the slot draws nothing.
        developmentTools()
    }
}

/**
 * Builds an explicit intent for BackupActivity and passes mode, either "export" or "import" from
 * the buttons above, under the "backup_action" extra. FLAG_ACTIVITY_CLEAR_TASK only takes effect
 * together with FLAG_ACTIVITY_NEW_TASK. Combined, they clear any existing task for that activity
 * and start it as the root of a new task.
 */
private fun openBackup(context: Context, mode: String) {
    context.startActivity(
        Intent(context, BackupActivity::class.java)
            .putExtra("backup_action", mode)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
    )
}
