/*
 * Keeps the fixed pieces of the collection screen as composable lambdas stored once on an object,
 * so callers reuse the same instances rather than building new lambdas. The receiver type of each
 * property decides where it can be passed. RowScope pieces go into Row-scoped button content,
 * staggered-grid item pieces go into a staggered grid, and LazyItemScope pieces go into a lazy
 * list item. Properties without a receiver fit plain slots. The texts cover deck and card actions,
 * a discard-changes confirmation, empty states and a possible-duplicate prompt.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import dev.melvetix.repika.R
import dev.melvetix.repika.ui.components.EmptyState
import dev.melvetix.repika.ui.components.SectionHeader
import dev.melvetix.repika.ui.theme.RepikaSize
import dev.melvetix.repika.ui.theme.RepikaSpacing

import java.util.UUID

object ComposableSingletonsCollectionScreenKt {
    // Renders nothing for the given id.
    internal val emptyIdContent: @Composable (UUID) -> Unit = {
    }
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }
    internal val discardChangesTitle: @Composable () -> Unit = {
        Text("¿Descartar cambios?")
    }
    internal val unsavedChangesText: @Composable () -> Unit = {
        Text("Los cambios de esta tarjeta aún no se han guardado.")
    }
    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text("Descartar")
    }
    internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
        Text("Seguir editando")
    }
    /**
     * Needs a LazyStaggeredGridItemScope receiver, so it can only be supplied as the content of a
     * staggered-grid item, and it draws the screen's heading through CollectionHeader.
     */
    internal val myDecksHeader: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        CollectionHeader("Mis mazos", "Un lugar para cada curiosidad.")
    }
    /**
     * The icon has a null content description, so it is treated as decorative and the text that
     * follows names the action. The small spacer keeps the icon from touching the label.
     */
    internal val createDeckLabel: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_add), null, Modifier.size(RepikaSize.icon))
        Spacer(Modifier.width(RepikaSpacing.sm))
        Text("Crear mazo")
    }
    internal val searchDecksLabel: @Composable () -> Unit = {
        Text("Buscar mazos")
    }
    /**
     * Has no receiver, so it fits a plain icon slot, and it uses the same icon size constant as
     * the create-deck label.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_search), null, Modifier.size(RepikaSize.icon))
    }
    internal val noDecksEmptyState: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        EmptyState("Crea tu primer mazo", "Un lugar para reunir las palabras e ideas que quieres recordar.")
    }
    internal val noMatchingDecksText: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Text("No hay mazos con ese nombre.")
    }
    internal val editDeckLabel: @Composable RowScope.() -> Unit = {
        Text("Editar mazo")
    }
    /**
     * Drawn in the theme's error color to mark deletion as destructive, and deleteCardLabel below
     * does the same for cards.
     */
    internal val deleteDeckLabel: @Composable RowScope.() -> Unit = {
        Text("Eliminar mazo", color = MaterialTheme.colorScheme.error)
    }
    internal val deckCardsHeader: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Tarjetas del mazo")
    }
    /**
     * Two stacked lines, a headlineSmall heading over plain text, typed with a ColumnScope
     * receiver so they can be handed to PaperPanel as its content.
     */
    internal val noCardsPanelContent: @Composable ColumnScope.() -> Unit = {
        Text("Todavía no hay tarjetas en este mazo.", style = MaterialTheme.typography.headlineSmall)
        Text("Guarda tu primera palabra o expresión.")
    }
    /**
     * Wraps the panel content in PaperPanel for use as a lazy list item. The inner property is
     * read only when this lambda runs.
     */
    internal val noCardsEmptyState: @Composable LazyItemScope.() -> Unit = {
        PaperPanel(noCardsPanelContent)
    }
    internal val showMeaningLabel: @Composable RowScope.() -> Unit = {
        Text("Ver significado")
    }
    internal val editCardLabel: @Composable RowScope.() -> Unit = {
        Text("Editar tarjeta")
    }
    internal val deleteCardLabel: @Composable RowScope.() -> Unit = {
        Text("Eliminar tarjeta", color = MaterialTheme.colorScheme.error)
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
    /**
     * Title of the prompt shown for a possible duplicate, which pairs with the save-anyway and
     * review labels below as its two choices.
     */
    internal val possibleDuplicateTitle: @Composable () -> Unit = {
        Text("Revisa una posible coincidencia")
    }
    internal val saveAnywayLabel: @Composable RowScope.() -> Unit = {
        Text("Guardar de todos modos")
    }
    internal val reviewLabel: @Composable RowScope.() -> Unit = {
        Text("Revisar")
    }
}
