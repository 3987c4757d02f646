@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds an await call's result and label while it is suspended.
 */
class ResumeContinuation(
    @JvmField val semaphore: ResumeOwner,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var owner: ResumeOwner? = null
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0

    /**
     * Resumption calls await again with this continuation.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // set the sign bit of the label before re-entering the suspend function
        label = label or Int.MIN_VALUE
        return semaphore.await(this)
    }
}
