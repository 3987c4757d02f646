package dev.melvetix.repika.reminders

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.await
import dev.melvetix.repika.data.local.RepikaDatabase
import dev.melvetix.repika.data.preferences.DataStoreProfileRepository
import dev.melvetix.repika.data.preferences.profileDataStore
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first

/**
 * Schedules one StudyReminderWorker per planned slot and decides, when it runs, whether to post.
 * Each slot's work is unique by its date, window, zone and settings revision: planning again keeps
 * the work already waiting for it, and waiting work that is no longer planned is cancelled.
 */
class ReminderService(private val context: Context) {
    private val preferences = ReminderPreferences(context.profileDataStore)
    private val delivery: ReminderDelivery = ReminderPublisher(context)

    suspend fun reconcile() {
        val settings = preferences.read()
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val planned = ReminderPlan.upcoming(settings, now, zone).associateBy { "$TAG:${it.date}:${it.window.name}:${zone.id}:${settings.revision}" }
        if (!settings.enabled) delivery.cancel()
        val work = WorkManager.getInstance(context)
        work.getWorkInfosFlow(WorkQuery.Builder.fromTags(listOf(TAG)).addStates(listOf(WorkInfo.State.ENQUEUED)).build()).first()
            .filter { info -> planned.keys.none { it in info.tags } }
            .forEach { work.cancelWorkById(it.id).await() }
        planned.forEach { (name, slot) ->
            val input = Data.Builder().putString("date", "${slot.date}").putString("window", slot.window.name)
                .putString("zone", slot.zone.id).putLong("revision", settings.revision).build()
            val request = OneTimeWorkRequestBuilder<StudyReminderWorker>().setInitialDelay(Duration.between(now, slot.at))
                .setInputData(input).addTag(TAG).addTag(name).build()
            work.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request).await()
        }
    }

    /** One claim per date and window, counted against the daily maximum of the settings revision the work was planned with. */
    suspend fun evaluate(slot: ReminderSlot, revision: Long) {
        val settings = preferences.read()
        val facts = facts()
        val date = "${slot.date}"
        if (reminderDecision(settings, facts, delivery.permitted(), preferences.count(date, reserved = true)) != null) return
        val key = "$date:${slot.window.name}"
        if (preferences.claim(key, revision) && delivery.publish(facts, test = false)) preferences.markSent(key)
    }

    suspend fun facts(): ReminderFacts =
        ReminderStudyReader(RepikaDatabase.getInstance(context)).read(Instant.now(), ZoneId.systemDefault())
            .copy(onboarded = DataStoreProfileRepository(context.profileDataStore).readProfile().onboardingCompleted)

    private companion object {
        const val TAG = "study_reminder"
    }
}
