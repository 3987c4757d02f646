/*
 * Backs the personalization and profile screens with one PersonalizationState. retry keeps a
 * single collection of appearance and profile alive. Appearance saves take their own path, guarded
 * by appearanceSaving. Every profile change goes through work, which admits one at a time through
 * busy and turns failures into profileError. Profile writes end in edit, which reads the stored
 * profile, writes the changed copy and deletes media files it no longer names. A video cover takes
 * two steps: setCover leaves a draft in state, then useClip exports the chosen range as the cover.
 * cancelProcessing can stop that export job.
 */
package dev.melvetix.repika.ui.profile

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.media.ProfileMediaStore
import dev.melvetix.repika.data.media.VideoDraft
import dev.melvetix.repika.data.media.copyProcessedVideo
import dev.melvetix.repika.data.media.discardDraft
import dev.melvetix.repika.data.media.exportVideo
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.CoverKind
import dev.melvetix.repika.data.preferences.CoverMedia
import dev.melvetix.repika.data.preferences.LocalProfile
import dev.melvetix.repika.data.preferences.ProfileRepository
import dev.melvetix.repika.data.preferences.validatedProfile
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [error] is a load or appearance-save failure (with [PersonalizationViewModel.retry]);
 * [profileError] belongs to the profile screen. [progress] is the export's percentage while a
 * video fragment is [processing].
 */
data class PersonalizationState(
    val appearance: AppearanceSettings = AppearanceSettings(),
    val loaded: Boolean = false,
    val error: String? = null,
    val appearanceSaving: Boolean = false,
    val profile: LocalProfile = LocalProfile(),
    val busy: Boolean = false,
    val profileError: String? = null,
    val draft: VideoDraft? = null,
    val processing: Boolean = false,
    val progress: Int? = null,
)

class PersonalizationViewModel(
    private val profiles: ProfileRepository,
    private val preferences: AppearancePreferences,
    val media: ProfileMediaStore,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PersonalizationState())
    val state: StateFlow<PersonalizationState> = mutableState
    /**
     * The running appearance and profile collection, cancelled before retry starts another one.
     */
    private var loading: Job? = null
    /**
     * The most recent useClip job; it is null when work refused to start it.
     */
    private var export: Job? = null

    init {
        retry()
    }

    fun retry() {
        // Cancelling first keeps at most one collection writing into the state.
        loading?.cancel()
        mutableState.update { it.copy(error = null) }
        loading = viewModelScope.launch {
            try {
                // Emits when either source changes, and the first emission marks the state loaded.
                // Any failure ends the collection and leaves the error until retry.
                combine(preferences.observe(), profiles.observeProfile(), ::Pair).collect { (appearance, profile) ->
                    mutableState.update { it.copy(appearance = appearance, profile = profile, loaded = true) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.update { it.copy(error = "No pudimos leer tu personalización.") }
            }
        }
    }

    /** The app re-themes from state.appearance. */
    fun appearance(settings: AppearanceSettings) {
        // A choice made while another save runs is dropped, not queued.
        if (state.value.appearanceSaving) return
        mutableState.update { it.copy(appearanceSaving = true, error = null) }
        viewModelScope.launch {
            val error = try {
                preferences.save(settings); null
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                "No pudimos guardar la apariencia."
            }
            // The saved value is taken at once, so a next choice never copies an outdated one.
            mutableState.update { it.copy(appearance = if (error == null) settings else it.appearance, appearanceSaving = false, error = error) }
        }
    }

    /** False, with the reason shown, when the name or description is refused. */
    fun saveProfile(name: String, description: String): Boolean {
        try {
            // Validation runs before work, so refused input returns false at once without touching
            // busy.
            validatedProfile(state.value.profile.copy(displayName = name, description = description))
        } catch (error: IllegalArgumentException) {
            mutableState.update { it.copy(profileError = error.message) }
            return false
        }
        work { edit { it.copy(displayName = name, description = description) } }
        return true
    }

    fun setAvatar(uri: Uri) {
        work {
            // The image is imported off the main thread, and only then does the profile point at
            // it.
            val avatar = withContext(Dispatchers.IO) { media.importImage(uri) }
            edit { it.copy(avatar = avatar) }
        }
    }

    fun removeAvatar() {
        work { edit { it.copy(avatar = null) } }
    }

    /** An image or GIF becomes the cover at once; a video clip becomes a draft to trim. */
    fun setCover(uri: Uri) {
        work { cover(uri) }
    }

    fun removeCover() {
        work { edit { it.copy(cover = null) } }
    }

    private suspend fun cover(uri: Uri) {
        // The picked file is copied once, and both the draft and the direct cover are made from
        // this copy.
        val source = withContext(Dispatchers.IO) { media.copySource(uri) }
        try {
            // A non-null draft means the copy is kept for trimming; a null one turns the copy
            // straight into the cover.
            val draft = withContext(Dispatchers.IO) { media.draft(uri, source) }
            if (draft != null) {
                mutableState.update { it.copy(draft = draft) }
            } else {
                val cover = withContext(Dispatchers.IO) { media.cover(media.source(source)) }
                edit { it.copy(cover = cover) }
            }
        } finally {
            // The copy is deleted unless the new draft refers to it. For example, after an image
            // cover it goes, after a video draft it stays for useClip, and after a failure it
            // goes.
            if (state.value.draft?.source != source) media.source(source).delete()
        }
    }

    /** Exports the fragment of the draft; on success it becomes the cover and the draft goes. */
    fun useClip(startMs: Long, endMs: Long) {
        val draft = state.value.draft ?: return
        // work returns null while busy, so export is then null and cancelProcessing has no job to
        // stop.
        export = work {
            // A random name keeps each export's temporary output apart.
            val output = media.source("export-${UUID.randomUUID()}.mp4")
            mutableState.update { it.copy(processing = true, progress = null) }
            try {
                media.exportVideo(media.source(draft.source), startMs, endMs, output) { progress ->
                    mutableState.update { it.copy(progress = progress) }
                }
                val cover = withContext(Dispatchers.IO) {
                    // The output is copied into a new cover file, and the poster is made from the
                    // same output.
                    val file = "cover-${UUID.randomUUID()}.mp4".also { copyProcessedVideo(output, media.file(it)!!) }
                    CoverMedia(CoverKind.VIDEO, file, media.poster(output))
                }
                edit { it.copy(cover = cover) }
                // The draft is discarded only after the cover is saved, so a failed or cancelled
                // export leaves it for another try.
                media.discardDraft(draft)
                mutableState.update { it.copy(draft = null) }
            } finally {
                // The temporary output is removed and processing reset on success, failure and
                // cancellation alike.
                output.delete()
                mutableState.update { it.copy(processing = false, progress = null) }
            }
        }
    }

    /** Stops the export; the draft stays, so another fragment can be chosen. */
    fun cancelProcessing() {
        export?.cancel()
    }

    fun discardVideo() {
        media.discardDraft(state.value.draft)
        // Clearing the draft hides the trim step, and setCover can then start afresh.
        mutableState.update { it.copy(draft = null) }
    }

    /** One profile change at a time; refused input shows its own message. */
    private fun work(block: suspend () -> Unit): Job? {
        // Null means the call was dropped because another profile change is running.
        if (state.value.busy) return null
        mutableState.update { it.copy(busy = true, profileError = null) }
        return viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Validation refusals show their own message; any other failure shows the generic
                // file message.
                val message = (error as? IllegalArgumentException)?.message ?: "No pudimos usar ese archivo."
                mutableState.update { it.copy(profileError = message) }
            } finally {
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /** Saves the change and deletes the media files the profile no longer names. */
    private suspend fun edit(change: (LocalProfile) -> LocalProfile) {
        // The stored profile, not the state's copy, is the base, so the change applies to what is
        // stored.
        val old = profiles.readProfile()
        val new = change(old)
        profiles.updateProfile(new)
        // Any old file missing from the new profile is deleted. For example, replacing the avatar
        // removes the old avatar file and keeps the unchanged cover and poster.
        val kept = setOf(new.avatar, new.cover?.file, new.cover?.poster)
        withContext(Dispatchers.IO) {
            listOf(old.avatar, old.cover?.file, old.cover?.poster).filter { it !in kept }.forEach { media.file(it)?.delete() }
        }
    }
}
