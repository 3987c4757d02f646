/*
 * Holds the daily study screen's fixed composable lambdas as values on one object, so callers pass
 * the same instances each time: an empty-collection list item and two button labels.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ktlint:standard:function-expression-body")

package dev.melvetix.repika.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.melvetix.repika.ui.components.EmptyState

internal object ComposableSingletonsDailyStudyScreenKt {
    /**
     * Same two sentences as the home screen's empty panel, but shown through EmptyState; edit both
     * to keep them matching.
     */
    internal val emptyCollectionItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "Aquí empieza tu colección.",
            "Guarda tu primera palabra o idea. Podemos empezar con una tarjeta y darle un mazo.",
        )
    }

    internal val retryReviewsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reintentar lectura de repasos")
    }

    internal val finishOrAbandonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Terminar o abandonar")
    }
}
