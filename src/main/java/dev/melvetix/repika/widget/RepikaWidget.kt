/*
 * Renders the home-screen widget from a WidgetSnapshot, picking colors, text sizes and layout from
 * the snapshot's flags and the widget's current size. A local palette helper turns light/dark
 * color pairs into ColorProviders. The line and action helpers scale text by the snapshot's font
 * multiplier, and action sends taps through WidgetIntents.open with the instance string. The size
 * bucket from widgetSize picks one of three layouts: a small one with two icon tiles, a medium one
 * with text and buttons, or a large one that adds an activity list from state.days and a progress
 * button. A snapshot with an error, or one that is not onboarded, shows only its status and a
 * single open button.
 */
package dev.melvetix.repika.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.Button
import androidx.glance.ButtonDefaults
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import dev.melvetix.repika.R

import java.time.format.DateTimeFormatter
import java.util.Locale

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
        // Caches the encoded snapshot in widget state. The session read that state before this call,
        // so update() has it read again and the composition below shows it through currentState.
        updateAppWidgetState(context, id) { prefs -> prefs[widgetPayload] = WidgetCodec.encode(snapshot) }
        update(context, id)
        provideContent { WidgetContent(WidgetCodec.decode(currentState<Preferences>()[widgetPayload]), id.toString()) }
    }
}

/**
 * The instance string is passed unchanged into every WidgetIntents.open call, so every tap target
 * carries it.
 */
@Composable
internal fun WidgetContent(state: WidgetSnapshot, instance: String) {
    // Follows the system day/night setting, or uses the app's own dark flag
    fun palette(lightColor: Long, darkColor: Long): ColorProvider {
        // A two-color provider lets Glance pick the color from the system's night mode, so
        // state.dark is ignored in this branch.
        return if (state.followSystem) {
            ColorProvider(Color(lightColor), Color(darkColor))
        } else {
            // This fixes one color for both modes; for example, dark=true with the accent pair
            // (0xFF604187, 0xFFE1C7FF) always yields 0xFFE1C7FF.
            ColorProvider(Color(if (state.dark) darkColor else lightColor))
        }
    }

    val dpSize = LocalSize.current
    // The raw dp floats of the current size go into widgetSize; the code below checks for SMALL
    // and LARGE, and any other result takes the medium path.
    val size = widgetSize(dpSize.width.value, dpSize.height.value)
    // High contrast changes the background in both light and dark modes.
    val background = palette(
        if (state.highContrast) 0xFFFFFDF8 else 0xFFF7F4ED,
        if (state.highContrast) 0xFF17121F else 0xFF251F30,
    )
    // High contrast only darkens the light-mode text color; the dark-mode color stays the same
    // either way.
    val muted = palette(if (!state.highContrast) 0xFF28242C else 0xFF17121F, 0xFFF4EDF9)
    val accent = palette(0xFF604187, 0xFFE1C7FF)
    val panel = palette(0xFFEAE0F2, 0xFF3C2F4D)
    // The context supplies both the system fontScale used for compact mode and the Context that
    // the intents need.
    val context = LocalContext.current
    // Large text scales switch to shorter labels and a denser layout
    val compact = context.resources.configuration.fontScale * state.fontMultiplier > 1.3f

    // Text size is multiplied by the snapshot's multiplier, so size 14 with a multiplier of 1.5
    // gives 21sp; text is clipped to two lines unless max says otherwise.
    @Composable
    fun line(text: String, size: Int = 14, max: Int = 2) {
        Text(
            text,
            style = TextStyle(color = muted, fontSize = (size * state.fontMultiplier).sp),
            maxLines = max,
        )
    }

    // This draws a full-width 48dp button whose label is 12sp times the multiplier; when enabled
    // is false, the button is drawn but inactive.
    @Composable
    fun action(label: String, destination: WidgetDestination, enabled: Boolean = true) {
        Button(
            text = label,
            onClick = actionStartActivity(WidgetIntents.open(context, destination, instance)),
            modifier = GlanceModifier.fillMaxWidth().height(48.dp),
            enabled = enabled,
            style = TextStyle(fontSize = (12f * state.fontMultiplier).sp, fontWeight = FontWeight.Medium),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = accent,
                contentColor = palette(0xFFFFFFFF, 0xFF251F30),
            ),
        )
    }

    // appWidgetBackground marks this column as the widget's background; the padding shrinks from
    // 16dp to 10dp in the small layout.
    Column(
        modifier = GlanceModifier.fillMaxSize().appWidgetBackground().background(background).cornerRadius(24.dp)
            .padding(if (size == WidgetSize.SMALL) 10.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title size depends only on the widget size and does not use the font multiplier.
        Text(
            "Repika",
            style = TextStyle(
                color = accent,
                fontSize = (if (size == WidgetSize.SMALL) 14 else 18).sp,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
        Spacer(GlanceModifier.height(6.dp))
        // Content appears only when there is no error and onboarding is done; anything else falls
        // through to the fallback branch.
        if (!state.error && state.onboarded) {
            if (size == WidgetSize.SMALL) {
                // Compact mode swaps the due label for the bare count with a short suffix, at a
                // smaller size.
                line(if (compact) "${state.due} pend." else state.dueLabel, if (compact) 12 else 16)
                // This weighted spacer pushes the tile row to the bottom of the widget.
                Spacer(GlanceModifier.defaultWeight())
                Row(GlanceModifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Each tile is a clickable Box rather than a Button, so it can hold an icon
                    // above the label.
                    Box(
                        GlanceModifier.defaultWeight().height(48.dp).background(panel).cornerRadius(14.dp)
                            .clickable(actionStartActivity(WidgetIntents.open(context, WidgetDestination.REVIEW, instance))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The review label doubles as the icon's content description, so the
                            // tile stays described even when the text below is hidden.
                            Image(
                                ImageProvider(R.drawable.ic_cards),
                                state.reviewLabel,
                                GlanceModifier.size(22.dp),
                                colorFilter = ColorFilter.tint(muted),
                            )
                            // This is the compact test inverted: fontScale 1.0 × multiplier 1.2 =
                            // 1.2 keeps the label, while 1.15 × 1.2 = 1.38 leaves the icon alone.
                            if (context.resources.configuration.fontScale * state.fontMultiplier <= 1.3f) {
                                line(state.reviewLabel, 10, 1)
                            }
                        }
                    }
                    Spacer(GlanceModifier.width(8.dp))
                    Box(
                        GlanceModifier.defaultWeight().height(48.dp).background(panel).cornerRadius(14.dp)
                            .clickable(actionStartActivity(WidgetIntents.open(context, WidgetDestination.ADD, instance))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(
                                ImageProvider(R.drawable.ic_add),
                                "Agregar tarjeta",
                                GlanceModifier.size(22.dp),
                                colorFilter = ColorFilter.tint(muted),
                            )
                            if (context.resources.configuration.fontScale * state.fontMultiplier <= 1.3f) {
                                line("Agregar", 10, 1)
                            }
                        }
                    }
                }
            } else {
                // The weight lets this text column take all the height above the button row.
                Column(GlanceModifier.fillMaxWidth().defaultWeight()) {
                    // Without an active session, compact mode drops the generic heading to save
                    // space.
                    if (!compact || state.sessionId != null) {
                        line(if (state.sessionId != null) state.status else "Repaso inteligente", 16)
                    }
                    // During a session this line shows the overall total; otherwise it carries the
                    // status text.
                    line(
                        if (state.sessionId != null) "${state.dueLabel} en total" else state.status,
                        if (compact) 13 else 14,
                    )
                    // The pending-decks line appears only for a positive count.
                    if (state.pendingDecks > 0) {
                        val pendingDecks = state.pendingDecks
                        val decks = if (pendingDecks == 1) "mazo" else "mazos"
                        val pending = if (pendingDecks == 1) "pendiente" else "pendientes"
                        line(
                            if (compact) "$pendingDecks $decks $pending" else "$pendingDecks $decks ${if (pendingDecks == 1) "programado" else "programados"} $pending",
                            if (compact) 11 else 12,
                        )
                    }
                    if (size == WidgetSize.LARGE) {
                        Spacer(GlanceModifier.height(if (compact) 8.dp else 12.dp))
                        line(
                            if (compact) "Actividad \u00b7 7 d\u00edas" else "Actividad \u00b7 \u00faltimos 7 d\u00edas",
                            if (compact) 11 else 14,
                        )
                        // The "EE d" pattern with a Spanish locale gives a short weekday name
                        // followed by the day of the month.
                        val formatter = DateTimeFormatter.ofPattern("EE d", Locale.forLanguageTag("es"))
                        val dayLabels = state.days.map { day ->
                            "${day.date.format(formatter)} ${if (day.active) "\u2713" else "\u2014"}"
                        }
                        // Compact mode shows one narrow column per day with only the day number
                        // and mark, while the semantics block gives screen readers the full date
                        // and whether there was activity.
                        if (compact) {
                            Row(GlanceModifier.fillMaxWidth()) {
                                for (day in state.days) {
                                    Column(
                                        GlanceModifier.defaultWeight().semantics {
                                            contentDescription =
                                                "${day.date}: ${if (day.active) "con actividad" else "sin actividad"}"
                                        },
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        line(day.date.dayOfMonth.toString(), 9, 1)
                                        line(if (day.active) "\u2713" else "\u2014", 9, 1)
                                    }
                                }
                            }
                        } else {
                            // The day strings are grouped four per line, so seven days become a
                            // line of four and a line of three.
                            for (chunk in dayLabels.chunked(4)) {
                                line(chunk.joinToString("   "), 12)
                            }
                            line("\u2713 Con actividad \u00b7 \u2014 Sin actividad", 11)
                        }
                    }
                }
                // The review button follows canReview, while the add button is always enabled.
                Row(GlanceModifier.fillMaxWidth()) {
                    Box(GlanceModifier.defaultWeight()) {
                        action(state.reviewLabel, WidgetDestination.REVIEW, state.canReview)
                    }
                    Spacer(GlanceModifier.width(8.dp))
                    Box(GlanceModifier.defaultWeight()) {
                        action("Agregar", WidgetDestination.ADD)
                    }
                }
                // The extra progress button appears only in the large layout.
                if (size == WidgetSize.LARGE) {
                    Spacer(GlanceModifier.height(8.dp))
                    action("Progreso", WidgetDestination.PROGRESS)
                }
            }
        } else {
            // Error and not-onboarded states show only the status text and a button that opens the
            // review destination.
            line(state.status)
            Spacer(GlanceModifier.height(8.dp))
            action("Abrir Repika", WidgetDestination.REVIEW)
        }
    }
}
