/*
 * Builds a Compose settings section where the user chooses a reminder sound from the ReminderSound
 * entries or imports an audio file, with all displayed data coming from SoundViewModel's state
 * flow. Taps call into the view model (select, import, preview, stop), and the next state it emits
 * decides which rows, messages and buttons appear. A lifecycle observer refreshes the state on
 * resume and stops playback on pause and when the section leaves composition.
 */
package dev.melvetix.repika.reminders.sound

import android.content.Intent
import android.net.Uri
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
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

@Composable
fun SoundSettings(
    vm: SoundViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the UI only reacts to state while
    // visible.
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // OpenDocument yields null when the user cancels, and that null is passed to vm.import
    // unchanged.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        vm.import(uri)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on the owner means a new owner removes the old observer and registers a fresh one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> vm.refresh()
                // Pausing stops any preview so audio does not keep playing in the background.
                Lifecycle.Event.ON_PAUSE -> vm.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Leaving composition does not always bring ON_PAUSE, so playback is stopped here as
            // well.
            vm.stop()
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider()
        Text("Sonido de los recordatorios", style = MaterialTheme.typography.titleSmall)
        // Until the view model provides a selection, no options are drawn; only the buttons and
        // help texts show.
        state.selection?.let { selection ->
            ReminderSound.entries.forEach { sound ->
                val selected = selection.kind == sound
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .selectable(
                            selected = selected,
                            enabled = !state.busy,
                            role = Role.RadioButton,
                            onClick = {
                                // A custom sound without its own channel yet needs a file first
                                if (sound == ReminderSound.CUSTOM && selection.customChannel == null) {
                                    // The chosen file comes back through the picker callback to
                                    // vm.import, not vm.select.
                                    picker.launch(arrayOf("audio/*"))
                                } else {
                                    vm.select(sound)
                                }
                            },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the whole row handles taps through selectable; the
                    // button only mirrors the selection.
                    RadioButton(
                        selected = selection.kind == sound,
                        onClick = null,
                        enabled = !state.busy,
                    )
                    Text(sound.label, modifier = Modifier.padding(start = 12.dp))
                }
            }
        }

        // Any preview is stopped before the picker opens, so it does not play behind the file
        // chooser.
        TextButton(
            onClick = {
                vm.stop()
                picker.launch(arrayOf("audio/*"))
            },
            enabled = !state.busy,
        ) {
            Text("Elegir archivo de audio")
        }
        Text(
            "Archivos de audio compatibles · máximo 10 segundos y " +
                "2 MiB. Se conserva una copia local. " +
                "Android mantiene la configuración de cada canal.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Cada opción utiliza un canal con ajustes independientes en Android. Hay dos " +
                "espacios personalizados; no se borran ni se reemplazan sus sonidos.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The same button starts or stops the preview, and its label follows state.previewing.
        TextButton(
            onClick = vm::preview,
            enabled = !state.busy && state.selection != null,
        ) {
            Text(if (state.previewing) "Detener vista previa" else "Escuchar sonido del canal")
        }
        state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown only when the state names a channel id; it opens the system notification settings
        // for that channel of this package after stopping playback.
        state.channel?.let { channel ->
            TextButton(
                onClick = {
                    vm.stop()
                    context.startActivity(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, channel),
                    )
                },
            ) {
                Text("Ajustes del canal")
            }
        }
        // While busy, the option rows, the file button and the preview button are all disabled.
        if (state.busy) {
            Text("Validando y guardando sonido…")
        }
    }
}
