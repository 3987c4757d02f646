/*
 * Keeps the home screen's constant composable pieces as lambdas on one object, so each is created
 * once and the same instance is passed on every call. They cover an empty-collection panel, a
 * section heading, button labels and a slot that draws nothing. The panel hands
 * emptyCollectionContent to PaperPanel, so editing that content changes what the panel shows.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")

package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.melvetix.repika.R
import dev.melvetix.repika.ui.collection.PaperPanel

object ComposableSingletonsHomeScreenKt {
    /**
     * emptyCollectionContent is read only when this lambda runs, after the whole object is set up, so
     * declaring it later is fine.
     */
    internal val emptyCollectionPanel: @Composable LazyItemScope.() -> Unit = {
        PaperPanel(emptyCollectionContent)
    }

    /**
     * Marking the text as a heading lets screen readers jump between sections.
     */
    internal val recentDecksHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Mazos recientes",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * The only label in this file read from string resources; every other text here is fixed
     * Spanish.
     */
    internal val addCardLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.add_card),
        )
    }

    internal val myDecksLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Mis mazos",
        )
    }

    /**
     * A ColumnScope lambda, as PaperPanel takes it. The icon has no content description because
     * the two texts below carry the meaning.
     */
    internal val emptyCollectionContent: @Composable ColumnScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_cards),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = "Aquí empieza tu colección.",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Guarda tu primera palabra o idea. Podemos empezar con una tarjeta y darle un mazo.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Draws nothing, for slots that need a composable but should stay blank.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }
}
