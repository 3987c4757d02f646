/*
 * Backs the reminder-sound screen with one SoundUiState flow and sends selection, import and
 * preview through SoundChannels. Each change that reaches the channels goes through run, which
 * launches in viewModelScope and, on success, reads the selection and the active channel id back
 * from SoundChannels, so the state shows what is stored rather than what was asked for. A preview
 * owns a single MediaPlayer in player until stop releases it. select, import and onCleared each
 * call stop first, so a stale preview never keeps playing.
 */
package dev.melvetix.repika.reminders.sound

import android.app.Application
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** channel is the active sound's notification channel id. */
data class SoundUiState(
    val selection: SoundSelection? = null,
    val busy: Boolean = false,
    val previewing: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
    val channel: String? = null,
)

class SoundViewModel(app: Application) : AndroidViewModel(app) {
    private val channels = SoundChannels(app)
    private val mutable = MutableStateFlow(SoundUiState())
    val state = mutable.asStateFlow()
    /**
     * Non-null only while a preview plays; stop releases and clears it, and the completion
     * listener calls stop when the sound ends.
     */
    private var player: MediaPlayer? = null

    init {
        // An empty block makes run only read the current selection and channel id into the state.
        refresh()
    }

    private fun run(failure: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
                mutable.value = state.value.copy(selection = channels.selection(), channel = channels.active().id)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                // The limits and the validation refuse with a message meant for the user.
                mutable.value = state.value.copy(error = (error as? IllegalArgumentException)?.message ?: failure)
            } finally {
                // busy returns to false after success, failure or cancellation alike, which lets
                // import run again because it returns early while busy.
                mutable.value = state.value.copy(busy = false)
            }
        }
    }

    fun refresh() = run("No se pudo leer el sonido de los recordatorios.") {}

    fun select(sound: ReminderSound) {
        stop()
        mutable.value = state.value.copy(notice = null, error = null)
        run("No se pudo cambiar el sonido.") { channels.select(sound) }
    }

    fun import(uri: Uri?) {
        // A null uri is ignored, and so is a second import while one is still running.
        if (uri == null || state.value.busy) return
        stop()
        mutable.value = state.value.copy(busy = true, notice = null, error = null)
        run("No se pudo usar ese archivo de audio.") {
            channels.import(uri)
            mutable.value = state.value.copy(notice = "Sonido guardado. Los próximos recordatorios lo usarán.")
        }
    }

    /** Plays the active channel's sound, or stops it when playing. */
    fun preview() {
        // Preview toggles: while previewing, a call stops playback instead of starting a second
        // player.
        if (state.value.previewing) return stop()
        run("No se pudo reproducir el sonido.") {
            val channel = channels.active()
            val sound = channel.sound
            // A channel with no sound gets a notice and no player, so previewing stays false.
            if (sound == null) {
                mutable.value = state.value.copy(notice = "Este canal no tiene sonido.")
            } else {
                player = MediaPlayer().apply {
                    setAudioAttributes(channel.audioAttributes)
                    setDataSource(getApplication(), sound)
                    // When playback ends by itself, stop releases the player and clears
                    // previewing, so the next tap starts again.
                    setOnCompletionListener { stop() }
                    prepare()
                    start()
                }
                mutable.value = state.value.copy(previewing = true)
            }
        }
    }

    fun stop() {
        player?.release()
        player = null
        mutable.value = state.value.copy(previewing = false)
    }

    override fun onCleared() = stop()
}
