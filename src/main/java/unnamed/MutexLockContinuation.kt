@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps a suspended lock call's result and label across resumptions.
 */
class MutexLockContinuation(
    @JvmField val mutex: MutexLockOwner,
    completion: ContinuationImpl
): ContinuationImpl(completion) {
    var owner: kotlinx.coroutines.sync.a? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    /**
     * Resumption re-enters lock with this same continuation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // set the sign bit of the label before re-entering the suspend function
        label = label or Int.MIN_VALUE
        return mutex.lock(this)
    }
}
