/*
 * Gates the app on the local profile by collecting ProfileViewModel's state with lifecycle
 * awareness and choosing one of three screens. Once the profile reports onboarding as completed,
 * only content runs, and it receives the display name. While the profile is null, a spinner shows,
 * or after a read failure the error with a retry. A profile not yet onboarded gets the name form.
 * The form's edits, its Done key and its Empezar button all go to the view model, which owns the
 * typed name, the saving flag and the error.
 */
package dev.melvetix.repika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.melvetix.repika.ui.collection.CollectionHeader
import dev.melvetix.repika.ui.collection.collectionFieldColors
import dev.melvetix.repika.ui.components.PrimaryAction
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * Until the first start is completed it asks for the name; then it shows [content] with the
 * profile's display name.
 */
@Composable
fun RepikaApp(viewModel: ProfileViewModel, content: @Composable (displayName: String) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val profile = state.profile
    // The page behind every screen takes the theme's background and content colour.
    Surface(Modifier.fillMaxSize()) {
        // Comparing with true treats a profile that has not been read yet as not completed, and
        // the return skips the onboarding column entirely.
        if (profile?.onboardingCompleted == true) {
            content(profile.displayName)
            return@Surface
        }
        Column(
            Modifier.safeDrawingPadding().padding(24.dp).widthIn(max = RepikaSize.content),
            verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null profile means it has not been read or the read failed. A non-null error picks
            // the message and retry, otherwise the spinner shows.
            if (profile == null) {
                state.error?.let {
                    Text(it)
                    // Retry cancels the previous read in the view model and clears the error, so
                    // the spinner returns while the new read runs.
                    TextButton(viewModel::retry) { Text("Reintentar") }
                } ?: CircularProgressIndicator()
            } else {
                CollectionHeader("Te damos la bienvenida a Repika", "¿Cómo quieres que te llamemos?")
                // The field is disabled while saving, so the name cannot change under a save in
                // progress.
                OutlinedTextField(
                    value = state.name,
                    onValueChange = viewModel::name,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.saving,
                    label = { Text("Nombre o apodo") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { viewModel.completeOnboarding() }),
                    shape = RepikaShapes.control,
                    colors = collectionFieldColors(),
                )
                // The polite live region lets accessibility services announce a refusal, such as
                // an empty name, without moving focus.
                state.error?.let {
                    Text(it, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error)
                }
                // The button and the keyboard's Done both call completeOnboarding, and the view
                // model ignores any call made while a save is still running.
                PrimaryAction("Empezar", viewModel::completeOnboarding, enabled = !state.saving)
            }
        }
    }
}
