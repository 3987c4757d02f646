/*
 * Renders the reminders block of the settings screen from a ReminderViewModel's state and sends
 * each edit back through the view model as a copied ReminderSettings. Reloads happen on every
 * lifecycle resume, from the retry button and after the notification permission dialog closes, so
 * the permitted flag and stored settings follow changes made outside the app. Mode changes go
 * through a local helper that, on API 33 and above, holds the settings in remembered pending state
 * while POST_NOTIFICATIONS is requested and saves them once the dialog returns. Controls are
 * disabled while state.busy is true, and the sound settings appear below in every state.
 */
package dev.melvetix.repika.reminders

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.melvetix.repika.reminders.sound.SoundSettings
import dev.melvetix.repika.ui.settings.SettingsSection

@Composable
fun ReminderSettingsSection(vm: ReminderViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed on dispose. Reloading on ON_RESUME picks up permission changes made in system
    // settings, such as after the Abrir ajustes button below.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.reload()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Settings waiting for the permission dialog to close; null when no request is in flight.
    var pending by remember { mutableStateOf<ReminderSettings?>(null) }
    // The callback ignores whether permission was granted: any pending settings are saved either
    // way, pending is cleared, and reload refreshes state.permitted so the blocked-notifications
    // notice matches the answer.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        pending?.let(vm::save)
        pending = null
        vm.reload()
    }
    // Asks for permission first only when all three hold: the settings report enabled, the device
    // runs API 33 or later, where POST_NOTIFICATIONS is a runtime permission, and state says it is
    // not yet permitted. Otherwise it saves at once; for example, choosing a mode on API 32 goes
    // straight to vm.save.
    fun save(settings: ReminderSettings) {
        if (settings.enabled && Build.VERSION.SDK_INT >= 33 && !state.permitted) {
            pending = settings
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            vm.save(settings)
        }
    }
    SettingsSection("Recordatorios") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Avisos locales opcionales. No cambian tus fechas de estudio.")
            val settings = state.settings
            // A null settings value means nothing is loaded yet, so only a loading line and a
            // retry button are shown instead of the controls.
            if (settings == null) {
                Text("Recuperando recordatorios…")
                TextButton(onClick = vm::reload) { Text("Reintentar") }
            } else {
                // One row per ReminderMode entry; the whole row is the selectable target with
                // radio semantics, and the RadioButton has a null onClick so each tap is handled
                // once, by the row.
                ReminderMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(
                            selected = settings.mode == mode,
                            enabled = !state.busy,
                            role = Role.RadioButton,
                            onClick = { save(settings.copy(mode = mode)) },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(settings.mode == mode, onClick = null, enabled = !state.busy)
                        Text(when (mode) {
                            ReminderMode.OFF -> "Desactivados"
                            ReminderMode.AUTO -> "Automático"
                            ReminderMode.CUSTOM -> "Personalizado"
                        }, modifier = Modifier.padding(start = 12.dp))
                    }
                }
                Text(
                    "Automático distribuye las oportunidades según el máximo diario. " +
                        "Con un aviso propone las 14:00. Los horarios son aproximados; " +
                        "Android puede retrasarlos.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Window checkboxes appear only in CUSTOM mode. Toggling adds or removes that
                // window in a copied set, so unchecking a window already present saves the set
                // without it; this path calls vm.save directly, without the permission step.
                if (settings.mode == ReminderMode.CUSTOM) ReminderWindow.entries.forEach { window ->
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
                            value = window in settings.windows,
                            enabled = !state.busy,
                            role = Role.Checkbox,
                            onValueChange = {
                                vm.save(
                                    settings.copy(
                                        windows = if (it) settings.windows + window
                                        else settings.windows - window,
                                    ),
                                )
                            },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(window in settings.windows, onCheckedChange = null, enabled = !state.busy)
                        Text(window.label, modifier = Modifier.padding(start = 12.dp))
                    }
                }
                Text("Máximo de avisos diarios")
                // Fixed choices 1 to 3; the chip whose number equals dailyMax shows as selected,
                // and a stored value outside that range leaves none selected.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    (1..3).forEach { max ->
                        FilterChip(
                            selected = settings.dailyMax == max,
                            onClick = { vm.save(settings.copy(dailyMax = max)) },
                            label = { Text(max.toString()) },
                            enabled = !state.busy,
                        )
                    }
                }
                Text(
                    "Una sesión completada hoy, también de práctica libre, silencia los avisos restantes.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shown for AUTO or CUSTOM whenever state says notifications are not permitted;
                // the button opens this app's notification page in system settings, and the resume
                // observer reloads on return.
                if (settings.mode != ReminderMode.OFF && !state.permitted) {
                    Text("Las notificaciones están bloqueadas en Android. Puedes seguir estudiando.")
                    TextButton(onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                        )
                    }) { Text("Abrir ajustes") }
                }
                if (state.busy) Text("Guardando recordatorios…")
            }
            // Placed outside the loaded branch, so an error also shows while settings are still
            // null.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            SoundSettings()
        }
    }
}
