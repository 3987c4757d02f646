package dev.melvetix.repika.backup

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.local.RepikaDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class BackupViewModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(BackupUiState())
    val state = mutable.asStateFlow()
    var started = false

    /**
     * Construction is moved to the IO dispatcher to keep database setup off the main thread.
     */
    private suspend fun repository() = withContext(Dispatchers.IO) {
        BackupRepository(getApplication(), RepikaDatabase.getInstance(getApplication()))
    }

    private fun work(block: suspend () -> Unit) {
        // Requests are dropped while one is running or after an interrupted restore, so only one
        // operation touches the files at a time.
        if (state.value.busy || state.value.blocked) return
        mutable.value = state.value.copy(busy = true, message = null)
        viewModelScope.launch {
            try {
                block()
            } catch (cancel: CancellationException) {
                // Only onCleared cancels: the operation has ended, so the preview it kept is
                // deleted. Rethrowing keeps coroutine cancellation intact; otherwise a cancelled
                // job would be reported to the user as a failed operation.
                state.value.preview?.file?.delete()
                throw cancel
            } catch (_: Exception) {
                // A leftover journal means a restore was interrupted; further operations stay blocked.
                mutable.value = state.value.copy(
                    blocked = BackupRepository.journal(getApplication()).exists(),
                    message = if (BackupRepository.journal(getApplication()).exists()) {
                        "Hay una recuperación pendiente. Reabre Repika para recuperar el estado anterior; no borres sus datos."
                    } else "No se completó la operación. Comprueba el archivo, espacio disponible y acceso al documento. Tus datos anteriores se conservan.",
                )
            } finally {
                // This only clears busy, so any error message set in the catch survives.
                mutable.value = state.value.copy(busy = false)
            }
        }
    }

    fun prepareExport() = work {
        discard(); val preview = repository().export(); mutable.value = state.value.copy(ready = true, preview = preview)
    }

    fun inspect(uri: Uri?) = uri?.let {
        work { discard(); mutable.value = state.value.copy(preview = repository().inspect(it), ready = false) }
    } ?: cancel()

    fun save(uri: Uri?) {
        mutable.value = state.value.copy(picking = false)
        uri?.let {
            work {
                val preview = state.value.preview ?: error("No hay respaldo preparado.")
                repository().save(preview, it)
                // On failure this is never reached, so the preview stays prepared and the save can
                // be retried.
                discard(); mutable.value = state.value.copy(message = "Respaldo guardado correctamente.")
            }
        } ?: cancel()
    }

    fun restore() = work {
        val restored = repository().restore(state.value.preview ?: error("Selecciona un respaldo."))
        discard(); mutable.value = state.value.copy(message = if (restored) {
            "Respaldo restaurado. Al volver a Inicio se cargarán los datos recuperados."
        } else {
            "Datos restaurados. El widget o los recordatorios no pudieron actualizarse; se reintentará al abrir Inicio."
        })
    }

    fun openPicker() { mutable.value = state.value.copy(picking = true) }
    /**
     * The file is deleted before its reference is dropped, so no temporary backup is left behind.
     */
    private fun discard() {
        state.value.preview?.file?.delete()
        mutable.value = state.value.copy(preview = null, picking = false)
    }
    fun cancel() = if (!state.value.busy) discard() else Unit
    /**
     * A running operation may still be reading the preview file, so it is only deleted here when
     * idle; otherwise the operation deletes it once its cancellation has ended it.
     */
    override fun onCleared() { if (!state.value.busy) state.value.preview?.file?.delete() }
}
