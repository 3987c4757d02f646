/*
 * Shows the backup export and import screen. onCreate reads the requested action from the intent,
 * observes the appearance settings so the screen follows the app theme, and renders BackupScreen
 * with a view model. The screen drives BackupViewModel through the system document pickers: an
 * opened file's Uri goes to inspect, a created file's Uri goes to save, and the view model's state
 * decides which progress, preview and buttons appear. The system back gesture and the text button
 * both call home, which relaunches the app's launch activity in a fresh task and finishes this
 * one.
 */
package dev.melvetix.repika.backup

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.ui.theme.RepikaAppearance
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Started from Settings with "backup_action" = "export" or "import"; it leaves by restarting the app's start. */
class BackupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any extra other than "export", including a missing one, selects import.
        val export = intent.getStringExtra("backup_action") == "export"
        setContent {
            // remember keeps one flow across recompositions so collection is not restarted, and
            // AppearanceSettings() is shown until the store emits.
            val appearance by remember { AppearancePreferences(applicationContext.profileDataStore).observe() }
                .collectAsStateWithLifecycle(AppearanceSettings())
            // viewModel() scopes the view model to this activity, so its state, including the
            // started flag, survives configuration changes.
            RepikaAppearance(appearance) { BackupScreen(viewModel(), export, ::home) }
        }
    }

    /** The start waits for a running restore and then loads the data again. */
    private fun home() {
        // If the package has no launch intent, nothing is started and the activity only finishes.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task instead of
            // returning to the screens already open.
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
    }
}

@Composable
private fun BackupScreen(vm: BackupViewModel, export: Boolean, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The picker gives a null Uri when cancelled, and that value is passed to inspect as is.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { vm.inspect(it) }
    // The picker suggests the given file name with the zip MIME type, and the chosen Uri, or null
    // on cancel, goes to save.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { vm.save(it) }
    val types = arrayOf("application/zip", "application/octet-stream")
    LaunchedEffect(Unit) {
        // The requested action runs once, not again when the activity is recreated.
        if (!vm.started) {
            vm.started = true
            // Export first builds the package in the view model, while import goes straight to the
            // file picker.
            if (export) vm.prepareExport() else open.launch(types)
        }
    }
    BackHandler(onBack = onBack)
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (export) "Exportar copia" else "Importar copia", style = MaterialTheme.typography.headlineSmall)
            if (state.busy) CircularProgressIndicator()
            state.message?.let { Text(it, Modifier.semanticsLive()) }
            val preview = state.preview
            preview?.let {
                // Counts are looked up by key, so a missing component prints as null.
                Text("${it.counts["decks"]} mazos · ${it.counts["flashcards"]} tarjetas · ${it.counts["study_sessions"]} sesiones")
                val created = Instant.parse(it.exportedAt).atZone(ZoneId.systemDefault())
                // The instant is shown in the device's time zone with the locale's medium date and
                // time format.
                Text("Creado el ${DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).format(created)}")
                it.warnings.forEach { warning -> Text(warning, color = MaterialTheme.colorScheme.error) }
            }
            // Action buttons are disabled while work runs, while the view model reports a block,
            // or while a picker is open, so a second tap cannot start overlapping operations.
            val idle = !state.busy && !state.blocked && !state.picking
            when {
                // Branch order matters: a ready preview asks for a save location, any other
                // preview leads to restore, and without a preview the button repeats the first
                // step of the current mode.
                preview != null && state.ready -> Button(
                    onClick = { vm.openPicker(); create.launch("repika-respaldo-${LocalDate.now()}.zip") },
                    enabled = idle, content = ComposableSingletons.chooseLocationLambda,
                )
                preview != null -> Button(onClick = vm::restore, enabled = idle, content = ComposableSingletons.confirmReplaceLambda)
                export -> Button(onClick = vm::prepareExport, enabled = idle, content = ComposableSingletons.createBackupLambda)
                else -> Button(onClick = { open.launch(types) }, enabled = idle, content = ComposableSingletons.restoreBackupLambda)
            }
            // Cancel is disabled only while busy, so it stays usable while blocked or picking.
            if (preview != null) OutlinedButton(onClick = vm::cancel, enabled = !state.busy, content = ComposableSingletons.cancelLambda)
            TextButton(onClick = onBack, content = ComposableSingletons.backButtonLambda)
        }
    }
}

/**
 * A polite live region lets accessibility services announce status message changes without
 * interrupting current speech.
 */
private fun Modifier.semanticsLive(): Modifier = semantics { liveRegion = LiveRegionMode.Polite }
