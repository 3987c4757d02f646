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

/**
 * No member captures anything, so one instance per slot is shared across callers and
 * recompositions. Any runtime value must arrive as a parameter.
 */
object ComposableSingletonsCollectionScreenKt {
    // Renders nothing for the given id.
    internal val `lambda$-1761239898`: @Composable (UUID) -> Unit = {
    }
    internal val `lambda$-437436483`: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }
    internal val `lambda$1532083960`: @Composable () -> Unit = {
        Text("¿Descartar cambios?")
    }
    internal val `lambda$2125572631`: @Composable () -> Unit = {
        Text("Los cambios de esta tarjeta aún no se han guardado.")
    }
    internal val `lambda$1644342687`: @Composable RowScope.() -> Unit = {
        Text("Descartar")
    }
    internal val `lambda$-1463647267`: @Composable RowScope.() -> Unit = {
        Text("Seguir editando")
    }
    /**
     * The LazyStaggeredGridItemScope receiver means this can only run as content of a staggered
     * grid item.
     */
    internal val `lambda$-1087272686`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        CollectionHeader("Mis mazos", "Un lugar para cada curiosidad.")
    }
    /**
     * The icon has a null description, so accessibility services read only the "Crear mazo" text.
     * The Spacer keeps a gap between the icon and the text.
     */
    internal val `lambda$-1082029799`: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_add), null, Modifier.size(RepikaSize.icon))
        Spacer(Modifier.width(RepikaSpacing.sm))
        Text("Crear mazo")
    }
    internal val `lambda$-1325685328`: @Composable () -> Unit = {
        Text("Buscar mazos")
    }
    /**
     * Without a description, accessibility services do not announce this icon.
     */
    internal val `lambda$-851771342`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_search), null, Modifier.size(RepikaSize.icon))
    }
    internal val `lambda$2138653741`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        EmptyState("Crea tu primer mazo", "Un lugar para reunir las palabras e ideas que quieres recordar.")
    }
    internal val `lambda$1756232548`: @Composable LazyStaggeredGridItemScope.() -> Unit = {
        Text("No hay mazos con ese nombre.")
    }
    internal val `lambda$1044283341`: @Composable RowScope.() -> Unit = {
        Text("Editar mazo")
    }
    /**
     * The colour is taken from the active colour scheme rather than a fixed value, so it follows
     * theme changes.
     */
    internal val `lambda$-555410314`: @Composable RowScope.() -> Unit = {
        Text("Eliminar mazo", color = MaterialTheme.colorScheme.error)
    }
    internal val `lambda$2028619022`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader("Tarjetas del mazo")
    }
    internal val `lambda$-1400136840`: @Composable ColumnScope.() -> Unit = {
        Text("Todavía no hay tarjetas en este mazo.", style = MaterialTheme.typography.headlineSmall)
        Text("Guarda tu primera palabra o expresión.")
    }
    /**
     * This reuses the shared panel content above instead of building a new lambda, so every empty
     * deck gets the same instance.
     */
    internal val `lambda$-1154424947`: @Composable LazyItemScope.() -> Unit = {
        PaperPanel(`lambda$-1400136840`)
    }
    internal val `lambda$1544583303`: @Composable RowScope.() -> Unit = {
        Text("Ver significado")
    }
    internal val `lambda$-1307972414`: @Composable RowScope.() -> Unit = {
        Text("Editar tarjeta")
    }
    internal val `lambda$-1428888681`: @Composable RowScope.() -> Unit = {
        Text("Eliminar tarjeta", color = MaterialTheme.colorScheme.error)
    }
    internal val `lambda$-387444893`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
    internal val `lambda$838166651`: @Composable () -> Unit = {
        Text("Revisa una posible coincidencia")
    }
    internal val `lambda$-1573873996`: @Composable RowScope.() -> Unit = {
        Text("Guardar de todos modos")
    }
    internal val `lambda$951621686`: @Composable RowScope.() -> Unit = {
        Text("Revisar")
    }
}
