package dev.melvetix.repika.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.melvetix.repika.data.preferences.LocalProfile
import dev.melvetix.repika.data.preferences.ProfileRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** [profile] is null until it is read; [name] is the name typed at the first start. */
data class ProfileUiState(
    val profile: LocalProfile? = null,
    val name: String = "",
    val saving: Boolean = false,
    val error: String? = null,
)

/** The first-start gate: reads the local profile and completes the onboarding with a name. */
class ProfileViewModel(
    private val repository: ProfileRepository,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    // The typed name survives process death through the saved state.
    private val mutableState = MutableStateFlow(ProfileUiState(name = savedStateHandle[NAME] ?: ""))
    val state: StateFlow<ProfileUiState> = mutableState
    private var reading: Job? = null

    init {
        retry()
    }

    fun retry() {
        reading?.cancel()
        mutableState.update { it.copy(error = null) }
        reading = viewModelScope.launch {
            try {
                repository.observeProfile().collect { profile -> mutableState.update { it.copy(profile = profile) } }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                mutableState.update { it.copy(error = "No pudimos leer tu perfil.") }
            }
        }
    }

    fun name(value: String) {
        savedStateHandle[NAME] = value
        mutableState.update { it.copy(name = value, error = null) }
    }

    /** The repository refuses an empty name; its reason is shown. */
    fun completeOnboarding() {
        if (state.value.saving) return
        mutableState.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            val error = try {
                repository.completeOnboarding(state.value.name); null
            } catch (error: CancellationException) {
                throw error
            } catch (error: IllegalArgumentException) {
                error.message
            } catch (_: Exception) {
                "No pudimos guardar tu nombre."
            }
            mutableState.update { it.copy(saving = false, error = error) }
        }
    }

    private companion object {
        const val NAME = "onboarding_name"
    }
}
