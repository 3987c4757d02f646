/*
 * Keeps the home-screen widgets in step with the app's data. It redraws them on demand through
 * request and continuously through observe. observe watches library changes in the database and a
 * few profile settings, debounces them, and turns each change into a refresh. A refresh loads a
 * new snapshot, encodes it, stores it in each placed widget's Glance state and then updates that
 * widget. The signal values are discarded along the way.
 */
package dev.melvetix.repika.widget

import android.content.Context
import android.util.Log
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.AppearanceSettings
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.StudySettings
import dev.melvetix.repika.data.preferences.getProfileDataStore
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * debounce is marked as a preview API in kotlinx.coroutines, so this opt-in is needed for the two
 * debounced flows below.
 */
@OptIn(FlowPreview::class)
internal object WidgetUpdates {
    /**
     * SupervisorJob keeps one failed refresh from cancelling this scope, so later requests still
     * run. The handler only logs a warning, so a failed redraw is dropped silently.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> Log.w("RepikaWidget", "No se pudo actualizar el widget") },
    )

    /** Redraws every placed widget from a fresh WidgetReader.load, without waiting for it. */
    fun request(context: Context) {
        scope.launch { refresh(context) }
    }

    // A running widget session only reads its state again on update(), so the new snapshot goes
    // into the state first.
    private suspend fun refresh(context: Context) {
        val ids = GlanceAppWidgetManager(context).getGlanceIds(RepikaWidget::class.java)
        // With no widgets placed, the snapshot is never loaded or encoded.
        if (ids.isEmpty()) return
        // The snapshot is loaded and encoded once, and the same payload is written to every widget
        // id.
        val payload = WidgetCodec.encode(WidgetReader.load(context))
        val widget = RepikaWidget()
        ids.forEach { id ->
            updateAppWidgetState(context, id) { it[widgetPayload] = payload }
            widget.update(context, id)
        }
    }

    /**
     * Suspends inside coroutineScope until both child collections end. Cancelling the caller's
     * coroutine stops both watchers together.
     */
    suspend fun observe(context: Context): Job = coroutineScope {
        val database = RepikaDatabase.getInstance(context)
        launch {
            updateFromDatabase(database, context)
        }

        launch {
            // Because the settings are first mapped to a pair, changing a study setting other than
            // sessionSize or deckReviewDays yields an equal pair, which distinctUntilChanged
            // drops.
            val studyPreferences = mapStudySettings(DataStoreStudyPreferences(context.getProfileDataStore()).observe())
                .distinctUntilChanged()
            val appearancePreferences = AppearancePreferences(context.getProfileDataStore()).observe()
                .distinctUntilChanged()
            val profileFlow = DataStoreProfileRepository(context.getProfileDataStore()).observeProfile()
                .map { it.onboardingCompleted }
                .distinctUntilChanged()
            // combine emits only after all three flows have emitted once, and again on any later
            // change. The 500 ms debounce turns a burst of changes into one refresh, 500 ms after
            // the last change.
            combine(studyPreferences, appearancePreferences, profileFlow, combineWidgetState())
                .debounce(500)
                .collect(widgetUpdateCollector(context))
        }
    }

    // Decks, cards, review states, sessions and logs: each change made in the app redraws the widget.
    private suspend fun updateFromDatabase(database: RepikaDatabase, context: Context) =
        database.studyDao().observeLibraryChanges().debounce(500).collect(widgetUpdateCollector(context))

    // Only the settings the overview is read with; the others do not change the widget.
    private fun mapStudySettings(settings: Flow<StudySettings>): Flow<Pair<Int, Int>> =
        settings.map { it.sessionSize to it.deckReviewDays }

    /**
     * Only bundles the three values so combine has something to emit; the collector ignores it.
     */
    private fun combineWidgetState(): suspend (Pair<Int, Int>, AppearanceSettings, Boolean) -> Triple<Pair<Int, Int>, AppearanceSettings, Boolean> =
        { study, appearance, onboarded -> Triple(study, appearance, onboarded) }

    // The value is only the signal: WidgetReader reads everything again.
    private fun widgetUpdateCollector(context: Context): FlowCollector<Any?> = FlowCollector { refresh(context) }
}
