/*
 * Shared Compose building blocks that give screens a common paper-card look, text headers, status
 * placeholders, icon badges, full-width buttons and a greeting row, all styled from the Repika
 * theme tokens and the Material color scheme. PaperCard is the base container: EmptyState and
 * LoadingState place their content inside it, AccentIcon supplies the badge that EmptyState and
 * ProfileAvatar show, and ProfileGreeting puts that avatar beside its text. The composables keep
 * no state of their own and only pass clicks back through the lambdas they receive.
 */
package dev.melvetix.repika.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.R
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

/**
 * Full-width card whose prominent flag switches three things together: the hero shape instead of
 * the card shape, a primaryContainer fill instead of surface, and onPrimaryContainer text instead
 * of onSurface.
 */
@Composable
fun PaperCard(
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape: Shape = if (prominent) RepikaShapes.hero else RepikaShapes.card
    val container = if (prominent) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
    val contentColor = if (prominent) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
    // The outlineVariant border and the paper shadow are the same in both modes, so only shape and
    // colors tell a prominent card apart.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = container,
        contentColor = contentColor,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        shadowElevation = RepikaElevation.paper,
    ) {
        // Caller content runs in this Column's scope, so children are stacked with lg spacing
        // inside page padding and need no padding of their own.
        Column(
            modifier = Modifier.padding(RepikaSpacing.page),
            verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
            content = content,
        )
    }
}

/**
 * Marks the title as a heading so accessibility services can jump between sections.
 */
@Composable
fun SectionHeader(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * When message is null only the icon and title are shown, with no empty text line.
 */
@Composable
fun EmptyState(title: String, message: String? = null) {
    PaperCard {
        AccentIcon(icon = R.drawable.ic_cards)
        SectionHeader(title)
        message?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable
fun LoadingState(label: String) {
    PaperCard {
        // No progress value is passed, so the bar runs indefinitely rather than showing a
        // fraction.
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Announce the label politely to accessibility services
        Text(label, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The icon parameter is a drawable resource id; the null content description marks the badge as
 * decorative, so nearby text must carry its meaning.
 */
@Composable
fun AccentIcon(icon: Int, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RepikaShapes.control,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.padding(RepikaSpacing.md).size(RepikaSize.icon),
        )
    }
}

@Composable
fun ProfileAvatar() {
    AccentIcon(icon = R.drawable.ic_avatar)
}

/**
 * The minimum height from RepikaSize.action keeps the touch target from shrinking when the label
 * is short.
 */
@Composable
fun PrimaryAction(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = RepikaSize.action),
        enabled = enabled,
        shape = RepikaShapes.control,
    ) { Text(label) }
}

@Composable
fun SecondaryAction(label: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier, icon: Int? = null) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = RepikaSize.action),
        enabled = enabled,
        shape = RepikaShapes.control,
    ) {
        // The sm spacer is added only together with an icon, so a button without one has no
        // leading gap.
        if (icon != null) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(RepikaSize.icon))
            Spacer(Modifier.width(RepikaSpacing.sm))
        }
        Text(label)
    }
}

@Composable
fun ProfileGreeting(name: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this text column all the width the avatar does not use, which keeps the
        // avatar pinned to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
            Text("Repika", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            // The greeting is the screen's heading, while the lines above and below it are read as
            // plain text.
            Text("Hola, $name", modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
            Text("Un momento para recordar.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        ProfileAvatar()
    }
}
