/*
 * Backs the reminder settings screen with a StateFlow of ReminderUiState. reload runs at
 * construction and reads the stored settings and the notification permission. save writes new
 * settings, plans the reminders again through ReminderService.reconcile on the IO dispatcher, and
 * then reloads. Failures become a message in the state, while cancellation is rethrown so the
 * coroutine still ends as cancelled.
 */
package dev.melvetix.repika.reminders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.preferences.profileDataStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** settings is null until the stored settings are read. */
data class ReminderUiState(
    val settings: ReminderSettings? = null,
    val busy: Boolean = false,
    val permitted: Boolean = false,
    val error: String? = null,
)

class ReminderViewModel(app: Application) : AndroidViewModel(app) {
    private val preferences = ReminderPreferences(app.profileDataStore)
    private val mutable = MutableStateFlow(ReminderUiState())
    val state = mutable.asStateFlow()

    init {
        reload()
    }

    /**
     * Settings and permission land in one state update. If either read throws, the previous state
     * stays as it was.
     */
    private suspend fun load() {
        val settings = preferences.read()
        mutable.value = state.value.copy(settings = settings, permitted = ReminderPublisher(getApplication()).permitted())
    }

    fun reload() {
        viewModelScope.launch {
            // The error is cleared only after a load succeeds.
            try {
                load()
                mutable.value = state.value.copy(error = null)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                mutable.value = state.value.copy(error = "No se pudieron leer los recordatorios.")
            }
        }
    }

    /** Saves, then plans the reminders again; refused settings leave the stored ones in place and say why. */
    fun save(settings: ReminderSettings) {
        // busy is set synchronously before the launch, so a second save while one is running is
        // dropped. It is only cleared in the finally block.
        if (state.value.busy) return
        mutable.value = state.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The settings are saved first because reconcile reads them back from
                    // ReminderPreferences to plan the slots.
                    preferences.save(settings)
                    ReminderService(getApplication()).reconcile()
                }
                load()
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Exception) {
                // An IllegalArgumentException's own message, such as one from a require, is shown
                // to the user. Any other failure gets the general text.
                mutable.value = state.value.copy(error = (error as? IllegalArgumentException)?.message ?: "No se pudieron guardar los recordatorios.")
            } finally {
                // This also runs on cancellation, so busy is never left set.
                mutable.value = state.value.copy(busy = false)
            }
        }
    }
}
