/*
 * Starts the app behind a splash screen, waits on the IO dispatcher for pending backup transfers
 * and database readiness, then builds the view-model factories and the Compose tree. Any failure
 * other than cancellation replaces the content with a recovery message and a retry button.
 * Reminder and widget launches become request tokens held in Compose state, with a fresh UUID for
 * each launch so a repeated destination still gives a new value. The tokens survive recreation
 * through the saved-instance bundle. openRepika must run only after the readiness step, because
 * every factory reaches the database or the profile DataStore.
 */
package dev.melvetix.repika

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.melvetix.repika.backup.BackupRepository
import dev.melvetix.repika.data.RoomDeckRepository
import dev.melvetix.repika.data.RoomFlashcardRepository
import dev.melvetix.repika.data.RoomStudyRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.media.ProfileMediaStore
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.DataStoreCollectionPreferences
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.getProfileDataStore
import dev.melvetix.repika.development.DevelopmentTools
import dev.melvetix.repika.reminders.ReminderService
import dev.melvetix.repika.reminders.ReminderSettingsSection
import dev.melvetix.repika.ui.ProfileViewModel
import dev.melvetix.repika.ui.RepikaApp
import dev.melvetix.repika.ui.collection.CollectionViewModel
import dev.melvetix.repika.ui.profile.PersonalizationViewModel
import dev.melvetix.repika.ui.progress.ProgressViewModel
import dev.melvetix.repika.ui.study.StudyHost
import dev.melvetix.repika.ui.study.StudyViewModel
import dev.melvetix.repika.ui.theme.RepikaAppearance
import dev.melvetix.repika.ui.theme.RepikaTheme
import dev.melvetix.repika.widget.WidgetDestination
import dev.melvetix.repika.widget.WidgetIntents
import dev.melvetix.repika.widget.WidgetOpenRequest
import dev.melvetix.repika.widget.WidgetUpdates
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state, so assigning a new token recomposes the content that passes it to
     * StudyHost; null means no pending reminder launch.
     */
    private var reminderRequest by mutableStateOf<String?>(null)
    /**
     * Holds both a token and a destination; the random token makes two launches to the same
     * destination distinct values.
     */
    private var widgetRequest by mutableStateOf<WidgetOpenRequest?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent.action, such as openRepika after a
        // recreate, see this launch rather than the first one.
        setIntent(intent)
        if (intent.action == "dev.melvetix.repika.OPEN_REMINDER") reminderRequest = UUID.randomUUID().toString()
        // destination returns null for actions it does not map, and then the current widget
        // request stays unchanged.
        WidgetIntents.destination(intent.action)?.let { widgetRequest = WidgetOpenRequest(UUID.randomUUID().toString(), it) }
    }

    override fun onStop() {
        // Requested on every stop, so widgets are refreshed whenever the activity leaves the
        // foreground.
        WidgetUpdates.request(applicationContext)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Token and destination are stored under separate keys; a null request writes null to
        // both, which restoreWidgetRequest reads as no request.
        outState.putString(STATE_REMINDER_REQUEST, reminderRequest)
        outState.putString(STATE_WIDGET_TOKEN, widgetRequest?.token)
        outState.putString(STATE_WIDGET_DESTINATION, widgetRequest?.destination?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window is created with this theme rather than the one
        // from the manifest.
        setTheme(R.style.Theme_Repika)
        super.onCreate(savedInstanceState)
        // The splash stays visible until openRepika or the error branch calls setContent again.
        setContent { splash() }
        lifecycleScope.launch {
            try {
                // Pending backup transfers must finish and the database must be ready before the app opens.
                withContext(Dispatchers.IO) {
                    BackupRepository.awaitTransfers()
                    val database = RepikaDatabase.getInstance(applicationContext)
                    BackupRepository.ensureReady(applicationContext, database)
                }
                // lifecycleScope runs on the main dispatcher, so after withContext returns,
                // openRepika and its setContent run on the main thread.
                openRepika(savedInstanceState)
            } catch (error: Exception) {
                // Cancellation comes from the lifecycle ending, not from a data failure, so it is
                // rethrown instead of showing the recovery screen.
                if (error is CancellationException) throw error
                setContent {
                    val errorContent: @Composable () -> Unit = {
                        RepikaTheme {
                            Surface(Modifier.fillMaxSize()) {
                                Column(
                                    Modifier
                                        .padding(24.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("No pudimos abrir o recuperar tus datos. Conservamos el respaldo de recuperación; no borres el almacenamiento de Repika.")
                                    // recreate rebuilds the activity, so onCreate repeats the
                                    // whole transfer and readiness step from the start.
                                    Button(onClick = { recreate() }) { retryLabel() }
                                }
                            }
                        }
                    }
                    errorContent()
                }
            }
        }
    }

    private fun openRepika(savedInstanceState: Bundle?) {
        // A saved request wins over the launching intent. After a configuration change the same
        // token is kept, so the restored intent does not produce a second, new-looking request.
        widgetRequest = restoreWidgetRequest(savedInstanceState)
            ?: WidgetIntents.destination(intent.action)
                ?.let { WidgetOpenRequest(UUID.randomUUID().toString(), it) }
        lifecycleScope.launch {
            try {
                // Failures are only logged; the app opens even if the widget observation cannot
                // start.
                WidgetUpdates.observe(applicationContext)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.w(WIDGET_LOG_TAG, "No se pudo observar la colección")
            }
        }
        // Same priority as the widget request: the saved token first, and only then a new token if
        // the intent carries the reminder action.
        reminderRequest = savedInstanceState?.getString(STATE_REMINDER_REQUEST)
            ?: if (intent.action == "dev.melvetix.repika.OPEN_REMINDER") UUID.randomUUID().toString() else null
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Runs on IO in parallel with building the UI; any non-cancellation error is
                // logged and the app continues.
                ReminderService(applicationContext).reconcile()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Log.w("RepikaReminders", "No se pudo recuperar la programación")
            }
        }
        enableEdgeToEdge()
        // One repository instance is shared by the personalization and profile view models.
        val profiles = DataStoreProfileRepository(applicationContext.getProfileDataStore())
        val personalizationFactory = viewModelFactory {
            initializer {
                PersonalizationViewModel(
                    profiles,
                    AppearancePreferences(applicationContext.getProfileDataStore()),
                    ProfileMediaStore(applicationContext),
                )
            }
        }
        val profileFactory = viewModelFactory {
            // createSavedStateHandle reads the CreationExtras supplied by the viewModel call, so
            // each view model gets its own saved state.
            initializer { ProfileViewModel(profiles, createSavedStateHandle()) }
        }
        val collectionFactory = viewModelFactory {
            initializer {
                val database = RepikaDatabase.getInstance(applicationContext)
                val repository = RoomDeckRepository(database)
                val cards = RoomFlashcardRepository(database)
                val preferences = DataStoreCollectionPreferences(applicationContext.getProfileDataStore())
                CollectionViewModel(repository, cards, preferences, createSavedStateHandle())
            }
        }
        // Shared by the study and progress view models.
        val studyRepository = lazy { RoomStudyRepository(RepikaDatabase.getInstance(applicationContext)) }
        val studyFactory =
            viewModelFactory {
                initializer {
                    StudyViewModel(
                        studyRepository.value,
                        createSavedStateHandle(),
                        DataStoreStudyPreferences(applicationContext.getProfileDataStore()),
                    )
                }
            }
        val progressFactory = viewModelFactory {
            initializer { ProgressViewModel(studyRepository.value, createSavedStateHandle()) }
        }
        setContent {
            val personalizationViewModel: PersonalizationViewModel = viewModel(factory = personalizationFactory)
            val personalizationState by personalizationViewModel.state.collectAsStateWithLifecycle()
            RepikaAppearance(personalizationState.appearance) {
                // Everything below waits for personalization to load, so the profile and study
                // view models are not created until then.
                if (!personalizationState.loaded) {
                    Surface(Modifier.fillMaxSize()) {
                        Column(
                            Modifier.padding(24.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Text returns Unit, so let yields a non-null value and the spinner
                            // shows only while error is null; with an error, the message and retry
                            // replace it.
                            personalizationState.error?.let {
                                Text(it)
                                Button(personalizationViewModel::retry) { personalizationRetryLabel() }
                            } ?: CircularProgressIndicator()
                        }
                    }
                } else {
                    // Created only in the loaded branch; viewModel scopes it to the activity, so
                    // it survives recompositions and configuration changes.
                    val profileViewModel: ProfileViewModel = viewModel(factory = profileFactory)
                    // The name supplied by RepikaApp is passed on to StudyHost as its name
                    // argument.
                    RepikaApp(profileViewModel) { name ->
                        val host: @Composable () -> Unit = {
                            val studyViewModel: StudyViewModel = viewModel(factory = studyFactory)
                            val collectionViewModel: CollectionViewModel = viewModel(factory = collectionFactory)
                            val progressViewModel: ProgressViewModel = viewModel(factory = progressFactory)
                            StudyHost(
                                studyViewModel,
                                collectionViewModel,
                                name,
                                progressViewModel,
                                {
                                    // Passed as a lambda, so DevelopmentTools is constructed only
                                    // when StudyHost invokes it.
                                    DevelopmentTools(RepikaDatabase.getInstance(applicationContext))
                                },
                                personalizationViewModel,
                                { studyHostSlot { ReminderSettingsSection() } },
                                reminderRequest,
                                widgetRequest,
                            )
                        }
                        host()
                    }
                }
            }
        }
    }

    private companion object {
        const val STATE_REMINDER_REQUEST = "reminder_request"
        const val STATE_WIDGET_TOKEN = "widget_request"
        const val STATE_WIDGET_DESTINATION = "widget_destination"
        const val WIDGET_LOG_TAG = "RepikaWidget"

        fun restoreWidgetRequest(savedInstanceState: Bundle?): WidgetOpenRequest? {
            // Returns null unless both the token and the destination name were saved.
            val token = savedInstanceState?.getString(STATE_WIDGET_TOKEN) ?: return null
            val destination = savedInstanceState.getString(STATE_WIDGET_DESTINATION) ?: return null
            // valueOf throws IllegalArgumentException if the saved name matches no
            // WidgetDestination constant.
            return WidgetOpenRequest(token, WidgetDestination.valueOf(destination))
        }
    }
}

@Composable
private fun splash() {
    // Fixed light colors without dynamic color, because the saved appearance has not been read yet
    // while the splash shows.
    RepikaTheme(darkTheme = false, dynamicColor = false) {
        Surface(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
        }
    }
}

@Composable
private fun studyHostSlot(content: @Composable () -> Unit) {
    // Invokes the given content directly in the caller's composition, adding no layout of its own.
    content()
}

@Composable
private fun retryLabel() {
    Text("Reintentar")
}

@Composable
private fun personalizationRetryLabel() {
    Text("Reintentar")
}
