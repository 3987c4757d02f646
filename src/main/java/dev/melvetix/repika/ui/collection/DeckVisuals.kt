/*
 * Draws the deck tiles and deck headers for the collection screens, each colored by a palette
 * looked up from the deck id. DeckCollectionItem and DeckIdentityHeader both fetch deckColors for
 * the id, wrap their Surface in CollectionReveal so it fades and rises in on first composition,
 * and draw a DeckMark whose tilt variant is deckPaletteIndex modulo 3. The tile also shrinks
 * slightly while pressed, driven by an interaction source it shares with its Surface. Both
 * animations take a zero duration when LocalReduceMotion is set. Optional lines from languagePair
 * are hidden when it returns null.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.domain.DeckSummary
import dev.melvetix.repika.ui.theme.DeckColors
import dev.melvetix.repika.ui.theme.LocalReduceMotion
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSpacing
import dev.melvetix.repika.ui.theme.deckColors
import dev.melvetix.repika.ui.theme.deckPaletteIndex

/**
 * Fades and lifts the content in when it first enters composition for the
 * given identity.
 */
@Composable
fun CollectionReveal(identity: Any, content: @Composable () -> Unit) {
    // Keying on identity resets this to false for a new identity, so the entrance replays; the
    // effect flips it to true after the first composition, so phase starts from 0.
    var entered by remember(identity) { mutableStateOf(false) }
    LaunchedEffect(identity) { entered = true }
    // With reduce motion the tween lasts 0 ms, so phase jumps straight from 0 to 1 with no visible
    // fade.
    val phase by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (LocalReduceMotion.current) 0 else 180,
        ),
        label = "collection entrance",
    )
    Box(
        modifier = Modifier.graphicsLayer {
            // Worked example: at phase 0.5 the content is half transparent and sits 4 dp below its
            // place; at phase 1 it is opaque and in place. Because this is done in graphicsLayer,
            // layout is unchanged while it runs.
            alpha = phase
            translationY = (1f - phase) * 8.dp.toPx()
        },
    ) { content() }
}

/** Draws the deck's stacked-card mark; [variant] changes the tilt of the back cards. */
@Composable
fun DeckMark(colors: DeckColors, modifier: Modifier = Modifier, variant: Int = 0) {
    // The caller's modifier comes before size(64.dp), so a size the caller sets takes precedence;
    // 64 dp applies only when the caller sets none.
    Canvas(modifier.size(64.dp)) {
        val radius = CornerRadius(6.dp.toPx())
        // All three cards share this size and corner radius and differ only in offset, rotation
        // and color.
        val leaf = Size(size.width * 0.66f, size.height * 0.76f)
        // The pivot sits near the bottom center, so both rotations fan the back cards out from
        // their base.
        val pivot = Offset(size.width * 0.5f, size.height * 0.85f)
        // Variant 1 tilts the left back card further and variant 2 tilts the right one further;
        // any other value uses the -8 and 6 degree defaults.
        val firstAngle = if (variant == 1) -13f else -8f
        rotate(firstAngle, pivot) {
            drawRoundRect(colors.accent.copy(alpha = 0.20f), Offset(
                size.width * 0.10f, size.height * 0.11f,
            ), leaf, radius)
        }
        rotate(if (variant == 2) 10f else 6f, pivot) {
            // Each card is drawn twice at the same offset, first as a fill and then as a 1 dp
            // outline. This fill is the container blended 12% toward the accent.
            drawRoundRect(lerp(colors.container, colors.accent, 0.12f), Offset(
                size.width * 0.25f, size.height * 0.10f,
            ), leaf, radius)
            drawRoundRect(colors.accent.copy(alpha = 0.25f), Offset(
                size.width * 0.25f, size.height * 0.10f,
            ), leaf, radius, style = Stroke(width = 1.dp.toPx()))
        }
        // The front card is not rotated and is drawn after the back cards, so it covers them.
        drawRoundRect(lerp(colors.container, colors.content, 0.05f), Offset(
            size.width * 0.19f, size.height * 0.21f,
        ), leaf, radius)
        drawRoundRect(colors.accent.copy(alpha = 0.40f), Offset(
            size.width * 0.19f, size.height * 0.21f,
        ), leaf, radius, style = Stroke(width = 1.dp.toPx()))
        // The two accent lines suggest text on the front card. The second line is shorter: it ends
        // at 57% of the width instead of 70%.
        drawLine(colors.accent, Offset(size.width * 0.32f, size.height * 0.48f), Offset(size.width * 0.70f, size.height * 0.48f), strokeWidth = 2.dp.toPx())
        drawLine(colors.accent, Offset(size.width * 0.32f, size.height * 0.62f), Offset(size.width * 0.57f, size.height * 0.62f), strokeWidth = 2.dp.toPx())
    }
}

@Composable
fun DeckCollectionItem(
    summary: DeckSummary,
    onClick: () -> Unit,
    studyStatus: String? = null,
) {
    // Colors come from the deck id, so a deck keeps the same palette on the tile and on its
    // header.
    val colors = deckColors(summary.deck.id)
    // The Surface receives this same source, so its presses are what drive the pressed state
    // below.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While pressed, the tile scales to 98.5% over 140 ms, or instantly under reduce motion.
    val scale by animateFloatAsState(
        if (pressed) 0.985f else 1f,
        animationSpec = tween(if (LocalReduceMotion.current) 0 else 140),
        label = "deck press",
    )
    CollectionReveal(summary.deck.id) {
        // Scaling in graphicsLayer leaves layout untouched, so neighboring tiles do not shift
        // during a press.
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("deck_${summary.deck.id}")
                .graphicsLayer { scaleX = scale; scaleY = scale },
            shape = RepikaShapes.card,
            color = colors.container,
            contentColor = colors.content,
            shadowElevation = RepikaElevation.paper,
            border = BorderStroke(1.dp, colors.accent.copy(alpha = 0.14f)),
            interactionSource = interaction,
        ) {
            Column(
                modifier = Modifier.padding(RepikaSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
            ) {
                // Worked example: a palette index of 7 gives 7 % 3 = 1, so the mark is 52 + 8 = 60
                // dp and uses variant 1.
                DeckMark(
                    colors,
                    Modifier.size((52 + (deckPaletteIndex(summary.deck.id) % 3) * 8).dp),
                    variant = deckPaletteIndex(summary.deck.id) % 3,
                )
                Text(
                    summary.deck.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = cardCountLabel(summary.cardCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.accent,
                )
                // A non-blank description is shown in up to two lines. Only when it is null or
                // blank does the language pair below take its place, so the tile shows at most one
                // of the two.
                summary.deck.description?.takeIf(String::isNotBlank)?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (summary.deck.description.isNullOrBlank()) {
                    languagePair(summary.deck.sourceLanguage, summary.deck.targetLanguage)?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = colors.accent)
                    }
                }
                // A null status leaves the line out.
                studyStatus?.let {
                    Text(it, style = MaterialTheme.typography.labelLarge, color = colors.accent)
                }
            }
        }
    }
}

@Composable
fun DeckIdentityHeader(summary: DeckSummary) {
    val colors = deckColors(summary.deck.id)
    // The same reveal is keyed on the deck id here, so the header animates in once per deck.
    CollectionReveal(summary.deck.id) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("deck_identity_${summary.deck.id}"),
            shape = RepikaShapes.hero,
            color = colors.container,
            contentColor = colors.content,
        ) {
            Column(
                modifier = Modifier.padding(RepikaSpacing.page),
                verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No size modifier is passed here, so the mark falls back to 64 dp.
                    DeckMark(
                        colors,
                        variant = deckPaletteIndex(summary.deck.id) % 3,
                    )
                    // The weight gives the count label the row width left beside the mark.
                    Text(
                        cardCountLabel(summary.cardCount),
                        modifier = Modifier.weight(1f),
                        color = colors.accent,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Marking the name as a heading lets accessibility services jump to it.
                Text(
                    summary.deck.name,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.semantics { heading() },
                )
                // Unlike the tile, the header shows any non-null description in full, and the
                // language pair follows it on its own terms, so both lines can appear.
                summary.deck.description?.let {
                    Text(it, style = MaterialTheme.typography.bodyLarge)
                }
                languagePair(summary.deck.sourceLanguage, summary.deck.targetLanguage)?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.accent)
                }
            }
        }
    }
}
