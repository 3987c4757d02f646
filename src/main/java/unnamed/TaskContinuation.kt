/*
 * Runs one of thirty branches, chosen by the kind byte fixed at construction, from a single
 * suspend entry point. invoke casts the captured first and second values, and sometimes its param
 * argument, to the types that branch expects. A kind must therefore be paired with arguments of
 * matching types, or the cast throws ClassCastException. Most branches hand off to another object
 * and return Unit. A few return the result of a wrapped suspend block, and some stay suspended
 * until their scope is cancelled or closed.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import android.content.Context
import android.util.Log
import android.view.textclassifier.TextClassifier
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.withFrameNanos
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.session.SessionWorker
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Runs one of several suspend blocks, chosen by [kind]. Some blocks work on the captured
 * values [first] and [second], others take the value handed to [invoke] as their receiver.
 */
public final class TaskContinuation(
    private val first: Any?,
    private val second: Any?,
    private val kind: Byte,
) : suspend (Any?) -> Any? {

    /**
     * Leaves first as null, so this constructor suits only kinds whose branch does not read first.
     */
    public constructor(second: Any?, kind: Byte) : this(null, second, kind)

    /**
     * Fixes kind at 29, which matches no numbered branch and so reaches the else branch, where the
     * holder runs a user-input scroll.
     */
    public constructor(state: DraggableStateHolder, action: ScrollAction) : this(state, action, 29)

    /**
     * param is the receiver value; branches that use only first and second ignore it.
     */
    public override suspend fun invoke(param: Any?): Any? {
        // The byte is widened to Int before matching, so any value outside 0 to 28, including a
        // negative byte, falls to the else branch.
        when (kind.toInt()) {
            0 -> {
                (first as MutableInteractionSource).emit(second as StartInteraction)
                return Unit
            }
            1 -> {
                (first as MutableInteractionSource).emit(second as StopInteraction)
                return Unit
            }
            2 -> {
                val scope = param as HostScope
                val owner = second as RegistrationOwner
                // Nothing here resumes the continuation, so this suspends until the coroutine is
                // cancelled, and then the CancelHandler registered below runs with the scope and
                // owner.
                suspendCancellableCoroutine<Nothing> { continuation ->
                    val holder = owner.holder
                    val tracker = holder.tracker
                    // The tracker is begun before the ActiveRegistration is stored, so a stored
                    // registration always follows a begin() call.
                    tracker.begin()
                    holder.current.set(ActiveRegistration(holder, tracker))
                    continuation.invokeOnCancellation(CancelHandler(scope, owner, 3))
                }
            }
            3 -> {
                val scope = param as CoroutineScope
                // Polls the owner view's screen position once per frame.
                while (scope.isActive) {
                    // If the context holds a FrameControl element, Checks.failUnsupported is
                    // called and the loop ends with null instead of waiting for frames.
                    if (coroutineContext[FrameControl.KEY] != null) {
                        Checks.failUnsupported()
                        return null
                    }
                    // Suspends until the next frame, which limits the position check to once per
                    // frame.
                    withFrameNanos(FrameCallback.DEFAULT)
                    val popup = second as PopupHostView
                    val location = popup.screenLocation
                    if (popup.isAttachedToWindow) {
                        // The old coordinates are copied first because getLocationOnScreen
                        // overwrites the same array in place. For example, old (10, 20) and new
                        // (10, 25) differ, so the parent bounds are updated, while an unchanged
                        // position skips the update.
                        val oldX = location[0]
                        val oldY = location[1]
                        popup.ownerView.getLocationOnScreen(location)
                        if (oldX != location[0] || oldY != location[1]) {
                            popup.updateParentBounds()
                        }
                    }
                }
                return Unit
            }
            4 -> {
                val producer = param as ProducerScope<ConstraintsState>
                val controller = second as ConstraintController
                val listener = ControllerListener(controller, producer)
                val tracker = controller.tracker
                synchronized(tracker.lock) {
                    // Everything below runs only when add reports the listener as newly added.
                    if (tracker.listeners.add(listener)) {
                        // Only the first listener reads the system state and registers the
                        // broadcast receiver; later listeners reuse the stored currentState.
                        if (tracker.listeners.size == 1) {
                            tracker.currentState = tracker.readSystemState()
                            WorkLogger.get().debug(
                                ConstraintTrackerLog.TAG,
                                tracker.javaClass.simpleName + ": initial state = " + tracker.currentState,
                            )
                            val receiverTracker = tracker as BroadcastReceiverTracker
                            WorkLogger.get().debug(
                                ReceiverTrackerLog.TAG,
                                receiverTracker.javaClass.simpleName + ": registering receiver",
                            )
                            receiverTracker.appContext.registerReceiver(
                                receiverTracker.receiver,
                                receiverTracker.intentFilter(),
                            )
                        }
                        // A constrained state is sent as ConstraintsNotMet carrying the
                        // controller's reason; any other state is sent as ConstraintsMet.
                        val state = if (controller.isConstrained(tracker.currentState)) {
                            ConstraintsNotMet(controller.reason())
                        } else {
                            ConstraintsMet.INSTANCE
                        }
                        // trySend does not suspend, so it can run while the lock is held; its
                        // result is not checked.
                        producer.channel.trySend(state)
                    }
                }
                // Keeps the producer open until its channel is closed or the scope is cancelled,
                // then runs ListenerRemoval for this controller and listener.
                awaitClose(ListenerRemoval(controller, listener, 4))
                return Unit
            }
            5 -> {
                ScopedCalls.call(first as EventSource, TargetCallback(second as EventTarget, 4))
                return Unit
            }
            6 -> {
                ScopedCalls.call(first as AsyncSource, second as SourceCallback)
                return Unit
            }
            7 -> {
                (second as ChannelProducer).produceTo(param as ProducerScope<Any?>)
                return Unit
            }
            8 -> {
                (second as FlowEmitter).emitTo(param as FlowCollector<Any?>)
                return Unit
            }
            9 -> {
                val controller = first as SwipeController
                val animator = controller.animator
                // Animates by the negative of the current offset to bring it back to zero; an
                // offset of 40 gives animateBy(-40). Visibility is cleared and the Runnable runs
                // only after this call returns.
                animator.animateBy(0.0F - animator.offset)
                (controller.holder.visible as androidx.compose.runtime.w<Boolean>).value = false
                (second as Runnable).run()
                return Unit
            }
            10 -> {
                val pointerScope = first as androidx.compose.ui.input.pointer.b
                val target = second as TapTarget
                GestureDetectors.detectTaps(pointerScope, null, TapHandler(target, 1))
                return Unit
            }
            11 -> {
                val processScope = param as ProcessScope
                val list = second as List<*>
                ListProcessors.DEFAULT.process(list, processScope)
                return Unit
            }
            12 -> {
                // Unwraps the boxed value and returns whatever the wrapped block returns, unlike
                // most branches, which return Unit.
                val block = first as suspend (Any?) -> Any?
                val value = (second as ValueBox).value
                return block.invoke(value)
            }
            13 -> {
                (second as StepRunner).run(param as StepScope)
                return Unit
            }
            14 -> {
                val source = first as Flow<Any?>
                // Collects the flow until it completes, handing each value to a StateCollector
                // built around second.
                source.collect(StateCollector(second as androidx.compose.runtime.y<Any?>, 1))
                return Unit
            }
            15 -> {
                val producer = param as ProducerScope<Any?>
                val source = second as Flow<Any?>
                // Forwards every value of the flow to the producer through ChannelForwarder until
                // the flow completes.
                source.collect(ChannelForwarder(producer, 3))
                return Unit
            }
            16 -> {
                val store = param as SessionStore
                val key = SessionKeys.keyFor((second as WidgetHandle).id)
                // remove yields null when no session is stored under the key, and then nothing
                // else happens. Otherwise the session's event channel is closed, the session is
                // marked inactive and its job is cancelled, in that order.
                val session = (store as MapSessionStore).sessions.remove(key) as WidgetSession?
                if (session != null) {
                    session.events.close(null)
                    session.active.set(false)
                    (session as ActiveWidgetSession).job.cancel()
                }
                return Unit
            }
            17 -> {
                val context = first as Context
                val receiver = second as GlanceAppWidgetReceiver
                // CancellationException is caught first so cancellation is swallowed without
                // logging. Any other throwable is logged under the GlanceAppWidget tag and also
                // swallowed, and the branch returns Unit either way.
                try {
                    androidx.glance.appwidget.e(context).d(receiver, receiver.glanceAppWidget)
                } catch (e: CancellationException) {
                    // Cancellation is not reported.
                } catch (e: Throwable) {
                    Log.e("GlanceAppWidget", "Error in Glance App Widget", e)
                }
                return Unit
            }
            18 -> {
                val pointerScope = first as androidx.compose.ui.input.pointer.b
                val gesture = PagerGestureBlock(second as androidx.compose.foundation.pager.d, null, 0)
                PointerScopes.awaitGestures(pointerScope, gesture)
                return Unit
            }
            19 -> {
                SuspendHelpers.collectForever(first as EventScope, second as EventHandler)
            }
            20 -> {
                (first as ScrollController).scroll(ScrollPriority.UserInput, second as ScrollBlock)
                return Unit
            }
            21 -> {
                // Waits one second before reporting; if the coroutine is cancelled during the
                // delay, nothing is logged or sent.
                delay(1000L)
                WorkLogger.get().debug(
                    NetworkConstraintLog.TAG,
                    "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms",
                )
                (second as ProducerScope<ConstraintsState>).trySend(ConstraintsNotMet(7))
                return Unit
            }
            22 -> {
                val block = first as suspend (Payload) -> Any?
                return block.invoke(second as Payload)
            }
            23 -> {
                val classifier = first as TextClassifier?
                if (classifier != null) {
                    val block = second as suspend (TextClassifier) -> Any?
                    return block.invoke(classifier)
                }
                return null
            }
            24 -> {
                (second as ScopedAction).invoke(param as CoroutineScope)
                return Unit
            }
            25 -> {
                val host = second as ContentHost
                val scope = param as CoroutineScope
                val runner = host.runnerProvider.current()
                val task = HostTask(host, scope, 4)
                // The runner is fetched from the host's provider at call time, and a HostTask
                // bound to this scope is run on it.
                TaskRunner.runTask(runner, task)
                return Unit
            }
            26 -> {
                // The block runs only when the scope's context contains a
                // TransactionContextElement. Otherwise Failures.illegalState is called with the
                // message, and null is returned after that call.
                if ((param as CoroutineScope).coroutineContext[TransactionContextElement.KEY] != null) {
                    val block = second as suspend () -> Any?
                    return block.invoke()
                }
                Failures.illegalState("Expected a TransactionElement in the CoroutineContext but none was found.")
                return null
            }
            27 -> {
                val request = first as ScrollRequest
                // reverse sets the sign factor: a reverse request passes -1.0F with its amount to
                // OffsetMath.scale, and a forward one passes 1.0F. The result is dispatched with
                // false as the second argument.
                val direction = if (request.reverse) -1.0F else 1.0F
                val controller = (second as ScrollNode).scrollController
                val delta = OffsetMath.scale(direction, request.amount)
                controller.dispatchScroll(delta, false)
                return Unit
            }
            28 -> {
                val registry = (first as SessionWorker).h
                val block = StartSessionBlock(second as WidgetSession, null, 1)
                // StartSessionBlock for this session runs through LockedSessionRegistry.runLocked
                // on the worker's registry.
                LockedSessionRegistry.runLocked(registry as LockedSessionRegistry, block)
                return Unit
            }
            else -> {
                // Reached by kind 29 from the secondary constructor and by any other unmatched
                // kind, so first must be a DraggableStateHolder and second a ScrollAction.
                val holder = first as DraggableStateHolder
                // Marks the drag as in progress before the scroll starts; the finally block below
                // resets it.
                holder.inProgress.value = true
                val logic = holder.logic
                val scrollScope = holder.scrollScope
                try {
                    // coroutineScope waits for the PrioritizedScroll block, run at UserInput
                    // priority, to finish before the finally block runs.
                    coroutineScope(
                        PrioritizedScroll(ScrollPriority.UserInput, logic, second as ScrollAction, scrollScope, null),
                    )
                } finally {
                    // Cleared however the scroll ends: normally, cancelled or by a throw.
                    holder.inProgress.value = false
                }
                return Unit
            }
        }
    }
}
