/*
 * Keeps one owner slot in an AtomicReference: tryLock claims an empty slot with a marker, unlock
 * clears it, and lock may store its continuation over that marker.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AtomicMutex : FlowSlot<SlottedFlow>() {
    private val ownerState = AtomicReference<Any?>(null)

    override fun tryLock(owner: SlottedFlow): Boolean {
        ownerState.get()?.let {
            return false
        }

        ownerState.set(kotlinx.coroutines.flow.l.a)
        return true
    }

    override fun unlock(owner: SlottedFlow): Array<Continuation<Unit>?> {
        ownerState.set(null)
        return FlowConstants.EMPTY_RESUMES
    }

    /**
     * Suspends only when the slot holds tryLock's marker; an empty slot or a stored continuation
     * makes the swap fail, so the caller resumes at once.
     */
    suspend fun lock(): Unit = suspendCancellableCoroutine { cont ->
        if (!AtomicReferences.compareAndSet(ownerState, kotlinx.coroutines.flow.l.a, cont)) {
            cont.resume(Unit)
        }
    }
}
