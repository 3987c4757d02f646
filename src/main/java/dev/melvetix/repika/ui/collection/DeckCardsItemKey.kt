/*
 * Maps a list index to the key computed by key for that item.
 */
package dev.melvetix.repika.ui.collection

private class DeckCardsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(itemIndex: Int) = this.key(items[itemIndex])
}
