package dev.melvetix.repika.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import java.time.Instant
import java.time.ZoneId

class RepikaWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = RepikaWidget()

    /**
     * Each update (a widget placed, the system's own, the midnight alarm) sets the next midnight
     * refresh, an update broadcast for every placed widget, so the due counts and the seven days
     * roll over. With no widget left nothing is set.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, RepikaWidgetReceiver::class.java))
        if (ids.isEmpty()) return
        val refresh = Intent(context, RepikaWidgetReceiver::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        context.getSystemService(AlarmManager::class.java)!!.set(
            AlarmManager.RTC,
            nextWidgetRefresh(Instant.now(), ZoneId.systemDefault()).toEpochMilli(),
            PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
        )
    }
}
