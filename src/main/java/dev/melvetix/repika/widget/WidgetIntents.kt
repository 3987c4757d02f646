/*
 * Builds the intents that widget taps send to MainActivity, and maps an incoming action back to
 * its destination.
 */
package dev.melvetix.repika.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.melvetix.repika.MainActivity

object WidgetIntents {
    const val PREFIX = "dev.melvetix.repika.WIDGET_"
    fun destination(action: String?): WidgetDestination? =
        WidgetDestination.entries.firstOrNull { action == PREFIX + it.name }

    fun open(context: Context, destination: WidgetDestination, instance: String): Intent = Intent(
        context,
        MainActivity::class.java,
    ).setAction(PREFIX + destination.name).setData(Uri.parse("repika://widget/${destination.name}/$instance")).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP,
    )
}
