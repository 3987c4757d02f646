/*
 * Maps a list index to the content type that contentType gives for that item.
 */
package dev.melvetix.repika.ui.collection

private class DeckCardsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = this.contentType(items[itemIndex])
}
