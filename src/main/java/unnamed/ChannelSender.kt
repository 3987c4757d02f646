/*
 * Acts as a coroutine context element stored under ContextKeys.senderKey and passes values to a
 * channel. The shared AtomicReference holds at most one suspended sender at a time. fold applies
 * the operation to this one element, and get, minusKey and plus are delegated to SharedUtils.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine

class ChannelSender(val pending: AtomicReference<Any?>,
                    val channel: kotlinx.coroutines.channels.b
) : CoroutineElement {
  override val key: CoroutineContext.Key<*>
    get() = ContextKeys.senderKey

  override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
    operation(initial, this)

  override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
    SharedUtils.elementFor(this,
      key)

  override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
    SharedUtils.minusKeyOf(this,
      key)

  override fun plus(context: CoroutineContext): CoroutineContext =
    SharedUtils.plusContext(this,
      context)

  /**
   * The cancellation handler is registered before the swap and the send, so a cancelled emit still
   * runs ChannelCloser on this channel. getAndSet puts the new continuation into pending in one
   * atomic step.
   */
  suspend fun emit(value: (Any?, Any?) -> Any?): Any? {
    suspendCancellableCoroutine<Any?> { cancellable ->
      cancellable.invokeOnCancellation(ChannelCloser(channel, 0))
      // Cancel the previously waiting sender, if any
      (pending.getAndSet(cancellable) as kotlinx.coroutines.b<*>?)?.p(null)
      channel.a(value)
    }
    Unreachable.fail()
    return null
  }
}
