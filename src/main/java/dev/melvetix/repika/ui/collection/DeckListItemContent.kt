/*
 * Renders the deck summary at a staggered grid index as a DeckCollectionItem. A click passes the
 * deck's id to openDeck.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable

import dev.melvetix.repika.domain.DeckSummary

internal class DeckListItemContent(private val items: List<Any>, private val vm: CollectionViewModel, private val overdue: Set<Any?>) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) = item(index = index)
    @Composable
    fun item(index: Int) {
                                val summary = items[index] as DeckSummary
                                DeckCollectionItem(
                                    summary = summary,
                                    onClick = { vm.openDeck(summary.deck.id) },
                                    studyStatus = "Pendiente".takeIf {
                                        // "Pendiente" shows only when the deck has at least one
                                        // card and its id is in overdue; otherwise studyStatus is
                                        // null. For example, an overdue deck with cardCount 0
                                        // shows no status.
                                        summary.cardCount > 0 && summary.deck.id in overdue
                                    },
                                )
    }
}
