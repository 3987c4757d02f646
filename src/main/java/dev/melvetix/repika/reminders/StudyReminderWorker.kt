/*
 * Runs one scheduled reminder check. It rebuilds a ReminderSlot from the work input's date, window
 * and zone, has ReminderService evaluate that slot with the input revision, then reconciles.
 * Cancellation propagates, and any other exception ends the work as failed.
 */
package dev.melvetix.repika.reminders

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

public class StudyReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val service = ReminderService(applicationContext)
        return try {
            val date = LocalDate.parse(inputData.getString("date"))
            // A missing window name throws at the !!, and an unknown one throws from enumValueOf;
            // both end up in the Exception catch below.
            val window = enumValueOf<ReminderWindow>(inputData.getString("window")!!)
            val zone = ZoneId.of(inputData.getString("zone"))
            // The window's midpoint, as ReminderPlan planned it.
            val slot = ReminderSlot(date, window, zone, date.atTime(window.start, 0).plusMinutes((window.end - window.start) * 30L).atZone(zone).toInstant())
            // When the input has no revision entry, evaluate receives -1.
            service.evaluate(slot, inputData.getLong("revision", -1L))
            service.reconcile()
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so that a cancelled coroutine is not reported as an ordinary failure.
            throw error
        } catch (error: Exception) {
            Result.failure()
        }
    }
}
