/*
 * Shows the profile held in the view model's state and lets the user edit its name and
 * description, pick or remove an avatar, and pick or remove a cover. The state is collected here
 * and read on every recomposition. Typed text stays in local saveable strings until saveProfile
 * accepts it. Picked images and videos go straight to the view model. While the state holds a
 * draft, a dialog over the screen asks for a clip range and hands it to useClip, or stops with
 * cancelProcessing or discardVideo. Buttons that start work are disabled while the state is busy.
 */
package dev.melvetix.repika.ui.profile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.melvetix.repika.ui.theme.RepikaSpacing
import dev.melvetix.repika.ui.profile.ComposableSingletonsProfileScreen as Labels

/** The profile overlay: name, description, avatar and cover (image, GIF or a trimmed video clip). */
@Composable
fun ProfileScreen(vm: PersonalizationViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so the screen may show a stale
    // profile until it is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    val profile = state.profile
    // A remembered plain map, not state: writing to it never recomposes. It outlives
    // recompositions but not activity recreation, since it is not saveable.
    val positions = remember { mutableMapOf<String, Long>() }
    // The editing flag and both fields are saveable, so an edit in progress survives rotation and
    // process death.
    var editing by rememberSaveable { mutableStateOf(false) }
    // Starts empty; the edit button copies the profile's values in before editing begins.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // A null Uri means the picker closed without a choice, so the view model is not called.
    val avatarPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> uri?.let(vm::setAvatar) }
    val coverPicker = rememberLauncherForActivityResult(PickVisualMedia()) { uri -> uri?.let(vm::setCover) }
    val idle = !state.busy
    // The system back gesture takes the same path as the back icon for as long as this screen is
    // composed.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        IconButton(onBack, content = Labels.backIcon)
        // The box's height follows its width at 16:9, so the cover area keeps its shape whether or
        // not a cover exists.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
            ProfileCover(profile.cover, vm.media, positions, Modifier.fillMaxSize())
            // The placeholder is drawn only when there is no cover, with onPrimary as its content
            // color.
            if (profile.cover == null) {
                CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onPrimary, content = ComposableSingletonsProfileMedia.ideasPlaceholder)
            }
        }
        Column(Modifier.padding(RepikaSpacing.page), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
            LocalAvatar(profile, vm.media, Modifier.size(96.dp))
            if (editing) {
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = Labels.nameLabel, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = Labels.descriptionLabel)
            } else {
                Text(profile.displayName, style = MaterialTheme.typography.headlineSmall)
                if (profile.description.isNotEmpty()) Text(profile.description)
            }
            // While a draft exists, the dialog shows the error instead, so each error appears in
            // exactly one place.
            state.profileError?.takeIf { state.draft == null }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The same split applies to progress: during a draft, the dialog draws its own bar.
            if (state.busy && state.draft == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (editing) {
                Row(horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
                    TextButton({ editing = false }, content = Labels.cancelLabel)
                    // saveProfile returns whether it accepted the values. On false, editing stays
                    // open and the typed text is kept so it can be corrected.
                    Button({ if (vm.saveProfile(name, description)) editing = false }, enabled = idle) { Text("Guardar") }
                }
            } else {
                // Fields are refilled from the profile each time editing starts, so text left over
                // from a cancelled edit never shows.
                OutlinedButton({ name = profile.displayName; description = profile.description; editing = true }, content = Labels.editProfileLabel)
            }
            // Avatars accept images only, while the cover picker below also accepts videos.
            OutlinedButton({ avatarPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) }, enabled = idle, content = Labels.chooseAvatarLabel)
            if (profile.avatar != null) TextButton(vm::removeAvatar, enabled = idle, content = Labels.removeAvatarLabel)
            OutlinedButton({ coverPicker.launch(PickVisualMediaRequest(PickVisualMedia.ImageAndVideo)) }, enabled = idle, content = Labels.chooseCoverLabel)
            if (profile.cover != null) TextButton(vm::removeCover, enabled = idle, content = Labels.removeCoverLabel)
        }
    }
    // A non-null draft opens the trim dialog. onDismissRequest does nothing, so neither an outside
    // tap nor back closes it; only its buttons do.
    state.draft?.let { draft ->
        // The whole clip is chosen until the ends are moved.
        var range by remember(draft) { mutableStateOf(0f..draft.durationMs.toFloat()) }
        // The confirm button passes both ends truncated to whole milliseconds. While processing,
        // the confirm button turns into cancel and the dismiss button is hidden.
        AlertDialog(
            onDismissRequest = {},
            title = Labels.cropCoverTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
                    // While processing, the slider is replaced by progress, so the range can no
                    // longer change.
                    if (state.processing) {
                        // Copied to a local value so it can be smart-cast and captured as non-null
                        // in the lambda below.
                        val progress = state.progress
                        // A null value gives an indeterminate bar; otherwise the value is taken as
                        // a percentage, so 40 fills 0.4 of the bar.
                        if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                        else LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth())
                    } else {
                        // A fixed width (the dialog's narrowest text column, 280 dp less its 24 dp sides): the window
                        // measures a dialog at more than one width, and a slider that followed them would
                        // measure again on every frame.
                        RangeSlider(range, { range = it }, Modifier.width(232.dp), valueRange = 0f..draft.durationMs.toFloat())
                        // Converts milliseconds to seconds with one decimal in the default locale;
                        // 1500f..4200f reads "1.5 s – 4.2 s".
                        Text("%.1f s – %.1f s".format(range.start / 1000, range.endInclusive / 1000))
                    }
                    // Shown whether or not processing is running, so a failed trim reports inside
                    // the dialog.
                    state.profileError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                if (state.processing) TextButton(vm::cancelProcessing, content = Labels.cancelProcessingLabel)
                else TextButton({ vm.useClip(range.start.toLong(), range.endInclusive.toLong()) }, enabled = idle, content = Labels.useClipLabel)
            },
            dismissButton = { if (!state.processing) TextButton(vm::discardVideo, content = Labels.cancelLabel) },
        )
    }
}
