/*
 * Draws a floating capsule-shaped bottom bar with one tab for each MainDestination entry. A tap
 * only calls onSelect, so the caller must pass the new value back in as selected before the
 * highlight moves. Before laying out, it measures each label once and uses those widths as row
 * weights, which splits the bar in proportion to label length. Each tab tracks its own focus to
 * draw an outline and animates its indicator background, and the animation becomes instant when
 * reduce-motion is on. The single enabled flag turns every tab on or off together.
 */
package dev.melvetix.repika.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.R
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

@Composable
fun AppBottomNavigation(
    selected: MainDestination,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onSelect: (MainDestination) -> Unit,
) {
    // Every label is measured in SemiBold, whether or not it is selected, so each weight stays
    // fixed when the selection moves and tabs do not resize on a tap.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = MaterialTheme.typography.labelMedium
    // Width of each label in its selected weight plus some room, never below 48dp;
    // used as the item's layout weight so longer labels get more space.
    val itemWidths = MainDestination.entries.associateWith { item ->
        val labelWidth = with(density) {
            // For example, at density 2 a 100px label gives 100 + 16 = 116px, which is above the
            // 96px floor and is kept. A 50px label gives 66px, which is raised to 96px.
            textMeasurer.measure(
                item.label,
                style = labelStyle.copy(fontWeight = FontWeight.SemiBold),
            ).size.width + 8.dp.roundToPx()
        }
        maxOf(labelWidth, with(density) { 48.dp.roundToPx() })
    }

    // The outer padding keeps the bar off the screen edges, and the center alignment places it in
    // the middle once its width is capped.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = RepikaSpacing.lg, vertical = RepikaSpacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn comes before fillMaxWidth, so the bar fills the available width but stops at
        // RepikaSize.content.
        Surface(
            modifier = Modifier
                .widthIn(max = RepikaSize.content)
                .fillMaxWidth()
                .testTag("bottom_nav"),
            shape = RepikaShapes.capsule,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = RepikaElevation.raised,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // IntrinsicSize.Min makes the row as tall as its tallest item's minimum height, so
            // fillMaxHeight in each tab gives every tab the same height.
            Row(
                modifier = Modifier
                    .selectableGroup()
                    .height(IntrinsicSize.Min)
                    .padding(RepikaSpacing.xs),
            ) {
                MainDestination.entries.forEach { item ->
                    val isSelected = item == selected
                    // Keying on item gives each tab its own source. The same source is passed to
                    // selectable and read for focus, so keyboard focus on that tab turns its
                    // border on.
                    val interactionSource = remember(item) { MutableInteractionSource() }
                    val focused by interactionSource.collectIsFocusedAsState()
                    val indicatorColor = if (isSelected) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                    val reduceMotion = LocalReduceMotion.current
                    // A duration of 0 makes the indicator jump straight to its new color instead
                    // of fading.
                    val selectionColorDuration = if (reduceMotion) 0 else 160
                    val selectionColor by animateColorAsState(
                        targetValue = indicatorColor,
                        animationSpec = tween(durationMillis = selectionColorDuration),
                        label = "navigation selection",
                    )
                    // getValue throws for a missing key, but the map was built from the same
                    // entries list, so every item is present.
                    val itemWidth = itemWidths.getValue(item)
                    val itemClip = RepikaShapes.capsule
                    // Weights share the row's width in proportion: widths of 116 and 96 give
                    // 116/212 and 96/212 of it. Clipping before selectable keeps the touch and
                    // focus area inside the capsule. With indication null there is no ripple, so
                    // only the indicator color and the focus border show the state.
                    Column(
                        modifier = Modifier
                            .weight(itemWidth.toFloat())
                            .fillMaxHeight()
                            .heightIn(min = 64.dp)
                            .clip(itemClip)
                            .testTag("nav_${item.name.lowercase()}")
                            .border(
                                width = 1.dp,
                                color = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent,
                                shape = itemClip,
                            )
                            .selectable(
                                selected = isSelected,
                                interactionSource = interactionSource,
                                indication = null,
                                enabled = enabled,
                                role = Role.Tab,
                                onClick = { onSelect(item) },
                            )
                            .padding(vertical = RepikaSpacing.sm),
                        verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Only this inner box gets the animated background, so the highlight is a
                        // pill around the icon and not the whole tab.
                        Box(
                            modifier = Modifier
                                .clip(RepikaShapes.control)
                                .background(selectionColor),
                        ) {
                            // Because this when is used as a value over an enum, it must cover
                            // every destination, so adding a destination will not compile until it
                            // has an icon here.
                            val icon = when (item) {
                                MainDestination.HOME -> R.drawable.ic_nav_home
                                MainDestination.DECKS -> R.drawable.ic_cards
                                MainDestination.PROGRESS -> R.drawable.ic_nav_progress
                                MainDestination.SETTINGS -> R.drawable.ic_nav_settings
                            }
                            // contentDescription is null because the Text below already gives the
                            // tab its accessible name.
                            Icon(
                                painter = painterResource(icon),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(horizontal = RepikaSpacing.md, vertical = RepikaSpacing.xs)
                                    .size(RepikaSize.icon),
                                tint = if (isSelected) {
                                    MaterialTheme.colorScheme.onSecondaryContainer
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                        // The weight changes between Medium and SemiBold here. The widths above
                        // are measured in SemiBold, so the selected label's weight is the one they
                        // were computed for.
                        Text(
                            text = item.label,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            color = if (isSelected) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
