/*
 * Builds the widget's WidgetSnapshot from the same stores the app reads: the profile DataStore for
 * study settings, appearance and profile, and the Room database through RoomStudyRepository for
 * the overview, the open session, deck card counts and a week of activity. Each flow is read once
 * with first(), so the snapshot is a point-in-time copy and not a live stream. Any exception other
 * than cancellation becomes a snapshot flagged only as an error.
 */
package dev.melvetix.repika.widget

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import dev.melvetix.repika.data.RoomStudyRepository
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.AppTheme
import dev.melvetix.repika.data.preferences.AppearancePreferences
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.DataStoreStudyPreferences
import dev.melvetix.repika.data.preferences.profileDataStore
import dev.melvetix.repika.domain.review.SessionStatus
import dev.melvetix.repika.ui.home.recentActivity
import dev.melvetix.repika.ui.theme.readingScale
import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf

/** The encoded WidgetSnapshot in each widget's Glance state. */
internal val widgetPayload = stringPreferencesKey("widget_payload")

internal object WidgetReader {
    /**
     * Reads the snapshot as the app's Home does: the overview with the study settings' size and
     * review days, the open session, the last seven days of activity, appearance and profile. Any
     * failure gives the error snapshot.
     */
    suspend fun load(context: Context): WidgetSnapshot = try {
        val store = context.profileDataStore
        // The session size and deck review days read here feed observeOverview, so the widget's
        // due and prepared counts match what Home computes with the same settings.
        val settings = DataStoreStudyPreferences(store).observe().first()
        val appearance = AppearancePreferences(store).observe().first()
        val database = RepikaDatabase.getInstance(context)
        val repository = RoomStudyRepository(database)
        val overview = repository.observeOverview(settings.sessionSize, settings.deckReviewDays).first()
        val open = overview.openSession
        // A session is read only when the overview reports one open. Otherwise session stays null,
        // and so does eligible below.
        val session = open?.let { repository.observeSession(it.id).first() }
        // recentActivity emits loading states before its result, so first { !it.loading } waits
        // for the first settled week.
        val week = recentActivity(repository, Clock.systemDefaultZone(), ZoneId.systemDefault(), flowOf(0)).first { !it.loading }
        // A week that settled with an error throws IllegalStateException here, which the catch
        // below turns into the error snapshot.
        check(week.error == null)
        val system = context.resources.configuration.fontScale
        // prepared is set only when a deck is recommended. fontMultiplier is relative to the
        // system scale, for example readingScale 1.5 over fontScale 1.2 gives 1.25.
        WidgetSnapshot(
            due = overview.totalDue,
            cards = database.deckDao().observeDecks().first().sumOf { it.cardCount },
            prepared = overview.recommendedDeckId?.let { overview.recommendedCardCount },
            pendingDecks = overview.overdueDecks.size,
            eligible = session?.let { it.total - it.finished },
            sessionId = open?.id?.toString(),
            paused = open?.status == SessionStatus.PAUSED,
            days = week.days.map { WidgetActivityDay(it.date, it.hasActivity) },
            dark = appearance.theme == AppTheme.DARK,
            followSystem = appearance.theme == AppTheme.SYSTEM,
            highContrast = appearance.highContrast,
            fontMultiplier = readingScale(system, appearance.readingSize) / system,
            onboarded = DataStoreProfileRepository(store).readProfile().onboardingCompleted,
        )
    } catch (error: Exception) {
        // CancellationException is an Exception, so without this rethrow a cancelled load would be
        // swallowed and reported as an error snapshot.
        if (error is CancellationException) throw error
        WidgetSnapshot(error = true)
    }
}
