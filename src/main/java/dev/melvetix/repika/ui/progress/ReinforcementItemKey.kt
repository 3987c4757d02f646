/*
 * Item-key function object that returns null for every item given.
 */
package dev.melvetix.repika.ui.progress

internal object ReinforcementItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
