package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.CoroutineScope

/**
 * With no CopyableThreadContextElement on either side, the result is a plain own + caller.
 */
fun mergeContexts(own: CoroutineContext, caller: CoroutineContext, newCoroutine: Boolean): CoroutineContext {

    val hasOwnNoop = own.fold(false) { value, element -> value || element is CopyableThreadContextElement<*> }
    val hasCallerNoop = caller.fold(false) { value, element -> value || element is CopyableThreadContextElement<*> }

    if (!hasOwnNoop && !hasCallerNoop) return own + caller

    var callerNoop = caller
    var ownNoop = own

    // own is always rebuilt element by element: a copyable element is merged with caller's
    // same-keyed one, or else copied for a new coroutine. caller is rebuilt only when it holds a
    // copyable element, whose copy goes to the child. Other elements from caller replace
    // same-keyed ones from own.
    ownNoop = ownNoop.fold<CoroutineContext>(EmptyCoroutineContext) { value, element ->
        if (element !is CopyableThreadContextElement<*>) return@fold value + element
        val overwriting = callerNoop[element.key] ?: return@fold value + if (newCoroutine) element.copyForChild() else element
        callerNoop = callerNoop.minusKey(element.key)
        value + element.mergeForChild(overwriting)
    }
    if (hasCallerNoop) callerNoop = callerNoop.fold<CoroutineContext>(EmptyCoroutineContext) { value, element ->
        value + if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
    }
    return ownNoop + callerNoop
}

fun CoroutineScope.newCoroutineContext(context: CoroutineContext): CoroutineContext {
    val bOne = mergeContexts(coroutineContext, context, true)
    // Adds l.a only when the context is not already l.a and has no interceptor.
    return if (bOne !== kotlinx.coroutines.l.a && bOne[CoroutineKeys.INTERCEPTOR] == null) bOne + kotlinx.coroutines.l.a else bOne
}

fun <T> Continuation<T>.updateUndispatched(context: CoroutineContext, value: Any?): UndispatchedCompletion<*>? {
    // Returns null unless the receiver is a ContinuationFrame and the context carries
    // UndispatchedContextMarker.
    if (this !is ContinuationFrame || context[UndispatchedContextMarker.KEY] == null) return null
    var found: ContinuationFrame = this
    var perform: UndispatchedCompletion<*>? = null
    // Walk up the caller frames until a dispatched coroutine ends the chain
    while (found !is kotlinx.coroutines.k) {
        // A missing caller frame ends the walk with nothing found.
        found = (found.callerFrame() ?: break)
        if (found is UndispatchedCompletion<*>) {
            perform = found
            break
        }
    }
    // Only the first UndispatchedCompletion found receives the context and value.
    perform?.saveThreadContext(context, value)
    return perform
}
