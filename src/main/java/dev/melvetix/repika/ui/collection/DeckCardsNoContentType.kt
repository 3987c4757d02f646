/*
 * Gives null as the content type for any item, whatever its value.
 */
package dev.melvetix.repika.ui.collection

private object DeckCardsNoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
