/*
 * Renders a home-screen section that shows activity over a run of days, using one of three views
 * built from a RecentActivityState: a loading message, an error with a retry button, or a row of
 * day tiles. Only the state's loading, error and days values are read. A true loading flag takes
 * precedence over an error, and an error takes precedence over the day row. Each tile's colors,
 * mark and accessibility text follow that day's hasActivity flag, and retrying is left to the
 * caller through onRetry.
 */
package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun RecentActivitySection(
    state: RecentActivityState,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("home_activity"),
        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            SectionHeader("Tu constancia")
            // The "7 días" label is fixed text and does not depend on how many entries days holds.
            Text(
                text = "7 días",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        when {
            // Because loading is checked first, any error still held in the state stays hidden
            // while loading is true.
            state.loading -> Text(
                text = "Consultando actividad…",
                style = MaterialTheme.typography.bodyMedium,
            )
            state.error != null -> {
                // The polite live region lets screen readers announce the error when it appears,
                // without interrupting speech already in progress.
                Text(
                    text = state.error,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The minimum height keeps the retry button at least as tall as the theme's touch
                // size, even though its label is short.
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = RepikaSize.touch),
                ) { Text("Reintentar") }
            }
            else -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.xs),
                ) {
                    // One equal-width tile is drawn for each entry, in list order. An empty list
                    // gives an empty row, and the summary below then shows the no-activity
                    // message. The full Spanish date built here, with day number, month name and
                    // four-digit year, is used only for accessibility.
                    state.days.forEach { day ->
                        val dateDescription =
                            day.date.format(
                                DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.forLanguageTag("es")),
                            )
                        val hasActivity = day.hasActivity
                        // clearAndSetSemantics discards the semantics of the three child texts.
                        // Each tile is then read as a single node, made of the spoken date plus an
                        // activity state.
                        Surface(
                            color = if (hasActivity) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (hasActivity) MaterialTheme.colorScheme.onPrimary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("home_activity_${day.date}")
                                .clearAndSetSemantics {
                                    contentDescription = dateDescription
                                    stateDescription =
                                        if (hasActivity) "Actividad registrada" else "Sin actividad registrada"
                                },
                            shape = RepikaShapes.control,
                        ) {
                            Column(
                                modifier = Modifier.padding(vertical = RepikaSpacing.md),
                                verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // The "EEEEE" pattern gives the narrow form of the weekday name,
                                // which is too short to identify the day reliably. That is why the
                                // full date is supplied to accessibility separately.
                                val dayName = day.date.format(
                                    DateTimeFormatter.ofPattern(
                                        "EEEEE",
                                        Locale.forLanguageTag("es"),
                                    ),
                                )
                                Text(
                                    text = dayName,
                                    style = MaterialTheme.typography.labelSmall,
                                    textAlign = TextAlign.Center,
                                )
                                // The mark shows a check for an active day and a dash otherwise.
                                // It is visual only, since its semantics are cleared above.
                                Text(
                                    text = if (hasActivity) "\u2713" else "\u2014",
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                Text(
                                    text = day.date.dayOfMonth.toString(),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                }
                // The summary text switches as soon as at least one day has activity. With no
                // days, or only inactive ones, it shows the no-activity message.
                Text(
                    text = if (state.days.any { it.hasActivity }) {
                        "Cada marca refleja actividad registrada, también de práctica libre."
                    } else {
                        "Sin actividad registrada en estos días."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
