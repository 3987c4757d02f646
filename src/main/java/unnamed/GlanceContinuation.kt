/*
 * Each resumption stores the result, sets the top bit of label, calls receiver.c again with this
 * continuation, and returns what that call returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.jvm.internal.ContinuationImpl

class GlanceContinuation(
    val receiver: androidx.glance.appwidget.e,
    completion: ContinuationImpl?
) : ContinuationImpl(completion) {

    var owner: androidx.glance.appwidget.e? = null
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        val companion = androidx.glance.appwidget.e.d_2
        return receiver.c(this)
    }
}
