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

    val hasOwnCopyable = own.fold(false) { value, element -> value || element is CopyableThreadContextElement<*> }
    val hasCallerCopyable = caller.fold(false) { value, element -> value || element is CopyableThreadContextElement<*> }

    if (!hasOwnCopyable && !hasCallerCopyable) return own + caller

    var leftoverCaller = caller
    var merged = own

    // own is always rebuilt element by element: a copyable element is merged with caller's
    // same-keyed one, or else copied for a new coroutine. caller is rebuilt only when it holds a
    // copyable element, whose copy goes to the child. Other elements from caller replace
    // same-keyed ones from own.
    merged = merged.fold<CoroutineContext>(EmptyCoroutineContext) { value, element ->
        if (element !is CopyableThreadContextElement<*>) return@fold value + element
        val overwriting = leftoverCaller[element.key] ?: return@fold value + if (newCoroutine) element.copyForChild() else element
        leftoverCaller = leftoverCaller.minusKey(element.key)
        value + element.mergeForChild(overwriting)
    }
    if (hasCallerCopyable) leftoverCaller = leftoverCaller.fold<CoroutineContext>(EmptyCoroutineContext) { value, element ->
        value + if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
    }
    return merged + leftoverCaller
}

fun CoroutineScope.newCoroutineContext(context: CoroutineContext): CoroutineContext {
    val combined = mergeContexts(coroutineContext, context, true)
    // Adds l.a only when the context is not already l.a and has no interceptor.
    return if (combined !== kotlinx.coroutines.l.a && combined[CoroutineKeys.INTERCEPTOR] == null) combined + kotlinx.coroutines.l.a else combined
}

fun <T> Continuation<T>.updateUndispatched(context: CoroutineContext, value: Any?): UndispatchedCompletion<*>? {
    // Returns null unless the receiver is a ContinuationFrame and the context carries
    // UndispatchedContextMarker.
    if (this !is ContinuationFrame || context[UndispatchedContextMarker.KEY] == null) return null
    var frame: ContinuationFrame = this
    var completion: UndispatchedCompletion<*>? = null
    // Walk up the caller frames until a dispatched coroutine ends the chain
    while (frame !is kotlinx.coroutines.k) {
        // A missing caller frame ends the walk with nothing found.
        frame = (frame.callerFrame() ?: break)
        if (frame is UndispatchedCompletion<*>) {
            completion = frame
            break
        }
    }
    // Only the first UndispatchedCompletion found receives the context and value.
    completion?.saveThreadContext(context, value)
    return completion
}
