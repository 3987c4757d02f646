/*
 * Maps a grid index to that item's span. The span function must return a StaggeredGridItemSpan, or
 * the cast throws.
 */
package dev.melvetix.repika.ui.collection

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class DeckListItemSpan(private val span: (Any) -> Any, private val items: List<Any>) :
    (Int) -> StaggeredGridItemSpan {
    override fun invoke(itemIndex: Int) = this.span(items[itemIndex]) as StaggeredGridItemSpan
}
