/*
 * Provides the setup screen's no-decks placeholder as one shared lambda; its LazyItemScope
 * receiver lets it serve directly as a lazy list item's content.
 */
package dev.melvetix.repika.ui.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.melvetix.repika.ui.components.EmptyState

/** Empty-list item of the study setup screen. */
internal object ComposableSingletonsStudySetupScreen {
    internal var noDecksEmptyState: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "Todavía no hay mazos para practicar.",
            message = "Crea un mazo y agrega una tarjeta para empezar."
        )
    }
}
