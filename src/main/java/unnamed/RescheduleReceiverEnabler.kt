/*
 * Holds a Context; setEnabled turns the RescheduleReceiver component on or off through the package
 * manager with the RESCHEDULE_RECEIVER option, while run only delegates a suspending call.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import androidx.work.impl.background.systemalarm.RescheduleReceiver

class RescheduleReceiverEnabler(
    private val context: Context
) {

    suspend fun run() {
        androidx.glance.appwidget.e(context).a()
    }

    fun setEnabled(enabled: Boolean) {
        PackageComponents.setComponentEnabled(
            context.packageManager,
            ComponentName(context, RescheduleReceiver::class.java),
            enabled,
            ComponentStateOption.RESCHEDULE_RECEIVER
        )
    }
}
