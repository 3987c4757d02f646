/*
 * Posts study reminders that open the main activity, choosing the text from the facts given. Each
 * permission check and each post asks SoundChannels for its active channel, whose importance and
 * id they use. Regular reminders share one notification id, so a newer one replaces the last and
 * cancel removes it. Test posts use a separate id and are left untouched by cancel.
 */
package dev.melvetix.repika.reminders

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dev.melvetix.repika.MainActivity
import dev.melvetix.repika.R
import dev.melvetix.repika.reminders.sound.SoundChannels

class ReminderPublisher(
    private val context: Context,
    private val sounds: SoundChannels = SoundChannels(context),
) : ReminderDelivery {
    /**
     * Only calls sounds.active() and discards the returned channel.
     */
    suspend fun createChannel() {
        sounds.active()
    }

    override suspend fun permitted(): Boolean {
        val channel = sounds.active()
        // Below API 33 there is no runtime notification permission, so only app-wide enablement
        // and the channel importance decide.
        return (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() && channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    override suspend fun publish(facts: ReminderFacts, test: Boolean): Boolean {
        if (!permitted()) return false
        val open = Intent(context, MainActivity::class.java).setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The fixed request code and FLAG_UPDATE_CURRENT keep one PendingIntent that is refreshed
        // on each post. FLAG_IMMUTABLE is required when targeting API 31 or higher.
        val target = PendingIntent.getActivity(context, ID, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Checked in order, so a recoverable session wins: with 5 due cards and a recoverableId,
        // the text is still "Continúa tu sesión de estudio".
        val body = when {
            test -> "PRUEBA · Recordatorio local de Repika. No cambia tus repasos."
            facts.recoverableId != null -> "Continúa tu sesión de estudio"
            facts.dueCards > 0 -> "Tienes ${facts.dueCards} ${if (facts.dueCards == 1) "tarjeta lista" else "tarjetas listas"} para repasar"
            facts.pendingDecks > 0 -> "Tienes un mazo pendiente"
            else -> "Tu repaso de hoy está disponible"
        }
        // A SecurityException from notify is reported as false instead of being thrown.
        return try {
            val sound = sounds.active()
            NotificationManagerCompat.from(context).notify(
                if (test) 411 else ID,
                NotificationCompat.Builder(context, sound.id).setSmallIcon(R.drawable.ic_notification_study)
                    .setContentTitle(if (test) "Repika · PRUEBA" else "Repika")
                    .setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(target).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT).build(),
            )
            true
        } catch (e: SecurityException) { false }
    }

    override fun cancel() = NotificationManagerCompat.from(context).cancel(ID)
    companion object { const val ID = 410; const val CHANNEL = "study_reminders"; const val OPEN = "dev.melvetix.repika.OPEN_REMINDER" }
}
