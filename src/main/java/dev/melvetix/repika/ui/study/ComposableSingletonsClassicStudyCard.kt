/*
 * Holds the classic card's two answer-button labels as shared composable lambdas; their RowScope
 * receiver lets any row-scoped slot, such as button content, take them directly.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared button labels of the classic study card. */
internal object ComposableSingletonsClassicStudyCard {
    internal var rememberedLabel: @Composable RowScope.() -> Unit = {
        Text(text = "La recordé")
    }

    internal var notRememberedLabel: @Composable RowScope.() -> Unit = {
        Text(text = "No la recordé")
    }
}
