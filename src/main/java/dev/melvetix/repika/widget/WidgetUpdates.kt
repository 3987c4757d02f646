package dev.melvetix.repika.widget

import android.content.Context
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.getProfileDataStore
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

@OptIn(FlowPreview::class)
internal object WidgetUpdates {

    /**
     * coroutineScope does not return until both launched coroutines finish, so this call stays
     * suspended while either one is still collecting.
     */
    suspend fun observe(context: Context): Job = coroutineScope {
        val database = RepikaDatabase.getInstance(context)
        launch {
            updateFromDatabase(database, context)
        }

        launch {
            val studyPreferences = mapStudySettings(DataStoreStudyPreferences(context.getProfileDataStore()).observe())
                .distinctUntilChanged()
            val appearancePreferences = AppearancePreferences(context.getProfileDataStore()).observe()
                .distinctUntilChanged()
            // Only onboardingCompleted is kept, so other profile edits do not trigger a widget
            // refresh.
            val profileFlow = DataStoreProfileRepository(context.getProfileDataStore()).observeProfile()
                .map { it.onboardingCompleted }
                .distinctUntilChanged()
            // Changes arriving within 500 ms of each other collapse into one update that uses the
            // latest combined state.
            combine(studyPreferences, appearancePreferences, profileFlow, combineWidgetState())
                .debounce(500)
                .collect(widgetUpdateCollector(context))
        }
    }

}
