package dev.melvetix.repika.widget

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.currentState

/**
 * Each listed size gets its own layout, and the host picks the best fit for the current widget
 * bounds.
 */
class RepikaWidget : GlanceAppWidget() {
    override val sizeMode = SizeMode.Responsive(
        setOf(
            DpSize(160.dp, 160.dp),
            DpSize(280.dp, 210.dp),
            DpSize(280.dp, 330.dp),
        ),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val snapshot = WidgetReader.load(context)
        // Caches the encoded snapshot in widget state, so the composition below reads it through
        // currentState.
        updateAppWidgetState(context, id) { prefs -> prefs[widgetPayload] = WidgetCodec.encode(snapshot) }
        provideContent { WidgetContent(WidgetCodec.decode(currentState<Preferences>()[widgetPayload]), id.toString()) }
    }
}
