/*
 * Composables for a home screen: a layered card container, a card-count display, a greeting
 * header, a pair of quick actions and a round tooltip button. StudyFolio wraps caller content in a
 * front sheet over a tinted back sheet. StudyCount and QuickActionsSection each read their
 * available width through BoxWithConstraints and the font scale, then switch between side-by-side
 * and stacked layouts. QuickActionsSection draws its two buttons through the private QuickAction,
 * passing a flag that picks the inner layout. No state is shared; callers supply counts, flags and
 * click callbacks, and the visible strings are Spanish literals.
 */
package dev.melvetix.repika.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.melvetix.repika.R
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaElevation
import dev.melvetix.repika.ui.theme.RepikaShapes
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

@Composable
fun StudyFolio(content: @Composable ColumnScope.() -> Unit) {
  // The Box takes its size from the front Surface, and matchParentSize makes the back sheet match
  // that size without driving it. Because the back sheet is the first child, it is drawn
  // underneath.
  Box(modifier = Modifier.fillMaxWidth()) {
    // Tinted sheet offset behind the main card
    Surface(
      modifier = Modifier.matchParentSize().padding(start = RepikaSpacing.md, top = RepikaSpacing.md),
      shape = RepikaShapes.hero,
      color = lerp(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.primary, 0.22f),
    ) {}
    // The front card's end and bottom padding (xs and sm) pulls it away from the box edges, while
    // the back sheet is inset md at start and top. Only the tinted sheet's right and bottom edges
    // therefore show.
    Surface(
      modifier = Modifier.fillMaxWidth().padding(end = RepikaSpacing.xs, bottom = RepikaSpacing.sm),
      shape = RepikaShapes.hero,
      color = MaterialTheme.colorScheme.surface,
      contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
      // Caller content runs in ColumnScope, so its children are spaced lg apart inside page
      // padding.
      Column(Modifier.padding(RepikaSpacing.page), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.lg)) { content() }
    }
  }
}
@Composable
fun StudyCount(count: Int, saved: Boolean = false) {
  // Only exactly 1 takes the singular form. For example, count=1 with saved=false gives "1 tarjeta
  // para hoy", and count=0 gives "0 tarjetas para hoy".
  val description = "$count ${if (count == 1) "tarjeta" else "tarjetas"} ${if (saved) "en tu sesión" else "para hoy"}"
  // clearAndSetSemantics replaces the children's semantics, so accessibility services read this
  // one sentence instead of the number and caption as separate texts.
  BoxWithConstraints(Modifier.fillMaxWidth().clearAndSetSemantics { text = AnnotatedString(description) }) {
    // The number and caption are kept as lambdas so the same pieces can be placed in either the
    // Column or the Row below without duplicating them.
    val number = @Composable {
      Surface(
        shape = RepikaShapes.control,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.primary,
        shadowElevation = RepikaElevation.paper,
      ) {
        Text(
          count.toString(),
          modifier = Modifier.padding(horizontal = RepikaSpacing.lg, vertical = RepikaSpacing.sm),
          style = MaterialTheme.typography.displayLarge.copy(fontSize = 56.sp, lineHeight = 64.sp),
        )
      }
    }
    val caption = @Composable {
      Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.xs)) {
        Text(if (count == 1) "tarjeta" else "tarjetas", style = MaterialTheme.typography.titleMedium)
        Text(if (saved) "en tu sesión guardada" else "en el lote de hoy", style = MaterialTheme.typography.bodyLarge)
      }
    }
    // Stack the number above its caption on narrow widths or large font scales
    val stacked = maxWidth < 280.dp || LocalDensity.current.fontScale > 1.2f
    // For example, a width of 300dp at font scale 1.3 stacks, while 300dp at 1.0 goes side by
    // side.
    if (stacked) {
      Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
        number()
        caption()
      }
    } else {
      Row(
        horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        number()
        // weight(1f) gives the caption whatever width is left after the number, so long caption
        // text wraps instead of pushing the number.
        Box(Modifier.weight(1f)) {
          caption()
        }
      }
    }
  }
}
@Composable
fun HomeHeader(
  name: String,
  avatar: (@Composable () -> Unit)? = null,
) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
    // The weighted text column absorbs the remaining width, so the avatar on the right keeps its
    // own size.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(RepikaSpacing.sm)) {
      Text("Repika", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
      // Heading semantics let accessibility navigation jump straight to the greeting.
      Text("Hola, $name", style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
      Text("Haz espacio para una nueva idea.", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // A caller-supplied avatar replaces the default. The default image has a null
    // contentDescription, so it is treated as decorative.
    if (avatar != null) {
      avatar()
    } else {
      Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
      ) {
        Image(
          painterResource(R.drawable.ic_avatar),
          contentDescription = null,
          modifier = Modifier.size(RepikaSize.touch),
        )
      }
    }
  }
}
@Composable
fun QuickActionsSection(cardCount: Int, enabled: Boolean, onAdd: () -> Unit, onPractice: () -> Unit, practiceAvailable: Boolean) {
  val fontScale = LocalDensity.current.fontScale
  Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
    SectionHeader("A tu ritmo")
    BoxWithConstraints {
      // This threshold is wider than StudyCount's 280dp. For example, at 320dp the two actions
      // stack in one full-width column.
      val oneColumn = maxWidth < 340.dp || fontScale > 1.2f
      if (oneColumn) Column(verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
        QuickAction("Agregar tarjeta", R.drawable.ic_add, enabled, onAdd, Modifier.fillMaxWidth(), false)
        // Practice is enabled only when all three hold: the section is enabled, practice is
        // available, and cardCount is above zero. With cardCount=0 it stays disabled even if both
        // flags are true.
        QuickAction("Práctica libre", R.drawable.ic_cards, enabled && practiceAvailable && cardCount > 0, onPractice, Modifier.fillMaxWidth(), false)
      } else Row(horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.md)) {
        // Each action gets weight 1f, so each takes half the row minus the md gap, and
        // vertical=true puts its icon above its label.
        QuickAction("Agregar tarjeta", R.drawable.ic_add, enabled, onAdd, Modifier.weight(1f), true)
        QuickAction("Práctica libre", R.drawable.ic_cards, enabled && practiceAvailable && cardCount > 0, onPractice, Modifier.weight(1f), true)
      }
    }
  }
}
@Composable
private fun QuickAction(label: String, icon: Int, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, vertical: Boolean) {
  // The minimum height keeps every action at least RepikaSize.action tall. When disabled, the
  // content color drops to 38% alpha, while the container color stays the same.
  Surface(
    onClick = onClick,
    modifier = modifier.heightIn(min = RepikaSize.action),
    enabled = enabled,
    shape = RepikaShapes.control,
    color = MaterialTheme.colorScheme.secondaryContainer,
    contentColor = if (enabled) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = .38f),
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
  ) {
    // The vertical flag picks the inner layout: a Column for the half-width row buttons, a Row for
    // the full-width stacked ones.
    if (vertical) Column(
      modifier = Modifier.padding(RepikaSpacing.lg),
      verticalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
    ) {
      Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(RepikaSize.icon))
      Text(label, style = MaterialTheme.typography.labelLarge)
    } else Row(
      modifier = Modifier.padding(RepikaSpacing.lg),
      horizontalArrangement = Arrangement.spacedBy(RepikaSpacing.md),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(RepikaSize.icon))
      // Weighting the label lets it wrap within the space next to the icon.
      Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
    }
  }
}
/** Round icon action whose label shows as a tooltip on long press; emphasized fills it with primary. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrimaryCircularActionButton(tooltip: String, icon: ImageVector, contentDescription: String, onClick: () -> Unit, emphasized: Boolean, contentPadding: PaddingValues, iconSize: Dp) {
  // The positional arguments are the position provider, the tooltip content and a remembered
  // tooltip state that holds whether the tooltip is showing.
  TooltipBox(TooltipDefaults.rememberPlainTooltipPositionProvider(), { PlainTooltip { Text(tooltip) } }, rememberTooltipState()) {
    // The button has a fixed RepikaSize.action diameter whatever the icon size. Only the fill and
    // content colors change with emphasized.
    Surface(
      onClick = onClick,
      modifier = Modifier.size(RepikaSize.action),
      shape = CircleShape,
      color = if (emphasized) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer,
      contentColor = if (emphasized) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
      // contentPadding is applied inside the circle, and the icon is centered at iconSize within
      // what remains.
      Box(Modifier.padding(contentPadding), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(iconSize))
      }
    }
  }
}
