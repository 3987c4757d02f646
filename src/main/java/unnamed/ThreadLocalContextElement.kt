/*
 * A coroutine context element that holds one value paired with the ThreadLocal it is meant for,
 * and whose key is built from that ThreadLocal. As a single-element context, it matches only its
 * own key in getElement and minusKey, folds by applying the operation to itself once, and
 * delegates combining to CoroutineContexts.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Thread local element in the coroutine context.
 */
public class ThreadLocalContextElement<out T>(
    val value: T,
    val threadLocal: ThreadLocal<out T>
) : CoroutineElement {

    override val key: CoroutineKey<ThreadLocalContextElement<*>> =
        ThreadLocalKey(threadLocal)

    /**
     * Removing its own key leaves an empty context; any other key leaves this element in place.
     */
    override fun minusKey(key: CoroutineKey<*>): CoroutineContext =
        if (this.key == key) EmptyCoroutineContext else this

    override fun getElement(key: CoroutineKey<*>): CoroutineElement? =
        if (this.key == key) this else null

    override fun <R> fold(initial: R, operation: (R, CoroutineElement) -> R): R =
        operation(initial, this)

    override fun plus(context: CoroutineContext): CoroutineContext =
        CoroutineContexts.combine(this, context)

    override fun toString(): String {
        return "ThreadLocal(value=$value, threadLocal = $threadLocal)"
    }
}
