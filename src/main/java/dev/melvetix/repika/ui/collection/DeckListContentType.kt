package dev.melvetix.repika.ui.collection

// Todas las entradas comparten el mismo tipo de contenido (sin tipo).
private class DeckListContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        // Indexing still runs, so an out-of-range index throws before null is returned.
        items[itemIndex]
        return null
    }
}
