/*
 * Packs the bodies of many small suspending lambdas into one class and picks the body by the byte
 * labelSwitch. The bodies cover widget action callbacks, an animation step, Glance widget state
 * loading, scroll capture, flow sharing commands, a broadcast receiver around an action, a block
 * run under a transaction context, composition error handling, tap gestures and a deadline
 * watchdog. A constructor fills the capture slots arg0 to arg3. invoke then calls create to copy
 * those slots into a fresh instance with the given completion, sometimes storing the invocation
 * value in arg0 or arg1, and runs invokeSuspend on the copy. Each body has one suspending call
 * site, and in most bodies label records whether it has been passed, so a resumption reads the
 * awaited result instead of starting over.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ScrollCaptureSession
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class SuspendBlock : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * False until the body starts its suspending call. invokeSuspend sets it just before that
     * call, so a later resumption of this same instance takes the branch that only reads the
     * result.
     */
    @JvmField
    var label = false
    /**
     * Fixed at construction. It selects the body both in create, which copies it to the new
     * instance, and in invokeSuspend.
     */
    @JvmField
    val labelSwitch: Byte
    /**
     * Writable because create may store the invocation value here, and body 8 later reuses the
     * slot to hold the outer continuation across suspension.
     */
    @JvmField
    var arg0: Any? = null
    /**
     * Captured values whose meaning depends on labelSwitch; each branch of invokeSuspend casts
     * them to the types it needs.
     */
    @JvmField
    val arg2: Any?
    @JvmField
    val arg3: Any?
    @JvmField
    var arg1: Any? = null

    /**
     * Builds body 9, the composition error handler. The invocation value is ignored, so all four
     * slots come from these arguments.
     */
    constructor(
        session: SessionBase,
        context: Context,
        error: Throwable,
        scope: EffectScope,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        labelSwitch = 9
        arg1 = session
        arg0 = context
        arg2 = error
        arg3 = scope
    }

    /**
     * Builds body 7. arg1 stays null until create stores the invocation value there, which
     * invokeSuspend hands to the receiver callback before overwriting the slot.
     */
    constructor(
        context: Context,
        action: SuspendAction,
        listener: ReceiverListener,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        labelSwitch = 7
        arg0 = context
        arg2 = action
        arg3 = listener
    }

    /**
     * Layout used by bodies 3 and 4: the context goes to arg0 and arg1 is left for create to fill
     * with the invocation value.
     */
    constructor(
        first: Any?,
        context: Context,
        second: Any?,
        completion: Continuation<Any?>?,
        selector: Byte
    ) : super(2, completion) {
        labelSwitch = selector
        arg2 = first
        arg0 = context
        arg3 = second
    }

    /**
     * Fills every slot; create uses it for bodies 0, 2 and 5 and for any selector it does not
     * list, which ignore the invocation value.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        completion: Continuation<Any?>?,
        selector: Byte
    ) : super(2, completion) {
        labelSwitch = selector
        arg0 = first
        arg1 = second
        arg2 = third
        arg3 = fourth
    }

    /**
     * Leaves arg0 empty for the invocation value; create uses it for bodies 1, 6, 8 and 10.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        completion: Continuation<Any?>?,
        selector: Byte
    ) : super(2, completion) {
        labelSwitch = selector
        arg1 = first
        arg2 = second
        arg3 = third
    }

    /**
     * Copies the captured slots into a new instance bound to completion so each run gets its own
     * label state. Where the body needs the invocation value it is placed in arg0 or arg1. For
     * example, with selector 3 and value set to a ProduceStateScope, the copy keeps arg0, arg2 and
     * arg3 and gets arg1 set to that scope. Any selector outside 0 to 10 is copied as 11, which
     * invokeSuspend also handles in its else branch.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        when (labelSwitch) {
            (0).toByte() -> return SuspendBlock(arg0, arg1, arg2, arg3, continuation, (0).toByte())
            (1).toByte() -> {
                val block = SuspendBlock(arg1, arg2, arg3, continuation, (1).toByte())
                block.arg0 = value
                return block
            }
            (2).toByte() -> return SuspendBlock(arg0, arg1, arg2, arg3, continuation, (2).toByte())
            (3).toByte() -> {
                val block = SuspendBlock(arg2, arg0 as Context, arg3, continuation, (3).toByte())
                block.arg1 = value
                return block
            }
            (4).toByte() -> {
                val block = SuspendBlock(arg2, arg0 as Context, arg3, continuation, (4).toByte())
                block.arg1 = value
                return block
            }
            (5).toByte() -> return SuspendBlock(arg0, arg1, arg2, arg3, continuation, (5).toByte())
            (6).toByte() -> {
                val block = SuspendBlock(arg1, arg2, arg3, continuation, (6).toByte())
                block.arg0 = value
                return block
            }
            (7).toByte() -> {
                val block = SuspendBlock(
                    arg0 as Context,
                    arg2 as SuspendAction,
                    arg3 as ReceiverListener,
                    continuation
                )
                block.arg1 = value
                return block
            }
            (8).toByte() -> {
                val block = SuspendBlock(arg1, arg2, arg3, continuation, (8).toByte())
                block.arg0 = value
                return block
            }
            (9).toByte() -> return SuspendBlock(
                arg1 as SessionBase,
                arg0 as Context,
                arg2 as Throwable,
                arg3 as EffectScope,
                continuation
            )
            (10).toByte() -> {
                val block = SuspendBlock(arg1, arg2, arg3, continuation, (10).toByte())
                block.arg0 = value
                return block
            }
            else -> return SuspendBlock(arg0, arg1, arg2, arg3, continuation, (11).toByte())
        }
    }

    /**
     * Entry point as a two-argument function: builds a fresh copy and starts it with a Unit
     * result. The return value is either COROUTINE_SUSPENDED or the body's own result.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        return (create(value, completion as Continuation<*>) as SuspendBlock).invokeSuspend(Result.success(Unit))
    }

    // Suspending calls run with this block as their completion; a resumption re-enters
    // the same branch with label set and continues after the suspension point.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (labelSwitch) {
            (0).toByte() -> {
                // On resumption, a failure from onAction is rethrown by getOrThrow; otherwise the
                // body finishes with Unit.
                if (label) {
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val className = this.arg1 as String
                // Set before the callback starts, so if onAction suspends, the resumption lands in
                // the branch above.
                label = true
                val callbackType = ActionCallbackContract::class.java
                val providedClass = Class.forName(className)
                // The named class must implement ActionCallbackContract; otherwise
                // ErrorHelper.fail is called with the message below. Class.forName throws if the
                // name cannot be loaded.
                if (callbackType.isAssignableFrom(providedClass)) {
                    // Requires a no-argument constructor; the reflective call throws if none is
                    // declared.
                    val callback = providedClass.getDeclaredConstructor().newInstance()
                    TypeChecks.checkCallback(callback)
                    // arg0 is the context, arg2 the widget's GlanceId and arg3 the action parameters.
                    if (suspend { (callback as ActionCallbackContract).onAction(arg0 as Context, arg2 as GlanceId, arg3 as ActionParameters) }
                            .startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    return Unit
                }
                ErrorHelper.fail("Provided class must implement ActionCallback.")
                return null
            }
            (1).toByte() -> {
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // The invocation value in arg0 and the captured arg1 to arg3 go to
                    // ScopedSuspendBlock. It runs inside coroutineScope, so this step waits for
                    // every child coroutine it launches.
                    val block = ScopedSuspendBlock(arg0, arg1, arg2, arg3, null, 0) as suspend CoroutineScope.() -> Any?
                    label = true
                    if (suspend { coroutineScope(block) }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                UnreachableCode.reached()
                return null
            }
            (2).toByte() -> {
                val animatable = this.arg1 as Animatable<Any?, AnimationVector>
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // When the animatable is already heading to the requested value, nothing
                    // animates and the value-change callback is not called.
                    if (arg0 == animatable.targetValue) {
                        return Unit
                    }
                    val target = this.arg0
                    // The spec is read from its state once, when the animation starts, so later
                    // changes to that state do not affect this run.
                    val spec = (this.arg2 as MutableState<*>).value as AnimationSpec<Any?>
                    label = true
                    if (suspend { animatable.animateTo(target, spec) }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // Read only after animateTo completes normally; if the animation failed,
                // getOrThrow has already thrown and the callback is skipped. A null callback is
                // skipped too.
                val onValueChange = (this.arg3 as MutableState<*>).value as ((Any?) -> Any?)?
                onValueChange?.invoke(animatable.value)
                return Unit
            }
            (3).toByte() -> {
                val context = this.arg0 as Context
                val session = this.arg2 as WidgetSession
                val scope = this.arg1 as ProduceStateScope<Boolean>
                val loaded: Any?
                if (label) {
                    loaded = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // Stored state is loaded only while the session has none yet; otherwise loaded
                    // stays null and the session's state is left as it is.
                    if (session.glanceState.value == null) {
                        label = true
                        loaded = GlanceStateStore.INSTANCE.getValue(
                            context,
                            PreferencesStateDefinition.INSTANCE,
                            session.stateKey,
                            this
                        )
                        if (loaded === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        loaded = null
                    }
                }
                val sizeState = this.arg3 as MutableState<DpSize>
                // Applies the widget size, options and loaded state in one nested mutable snapshot.
                val current = SnapshotRegistry.currentSnapshot()
                // If the current snapshot is not mutable, or no nested snapshot can be taken,
                // control falls through to ErrorHelper.fail below.
                val mutable = current as? MutableStateSnapshot
                if (mutable != null) {
                    val nested = mutable.takeNestedMutable(null, null)
                    if (nested != null) {
                        try {
                            val previous = nested.enter()
                            try {
                                val widgetId = session.widgetId
                                val options = session.options
                                // Size and options come from the AppWidgetManager only for ids
                                // that WidgetIds does not treat as fake. For fake ids only the
                                // loaded state and the ready flag are written.
                                if (!WidgetIds.isFakeId(widgetId)) {
                                    val appWidgetManager = context.getSystemService("appwidget") as AppWidgetManager
                                    val metrics: DisplayMetrics = context.resources.displayMetrics
                                    val info: AppWidgetProviderInfo? =
                                        appWidgetManager.getAppWidgetInfo(widgetId.appWidgetId)
                                    // Stays DpSize.Zero when the manager returns no provider info
                                    // for this id.
                                    var size = DpSize.Zero
                                    if (info != null) {
                                        // Each minimum is lowered to the resize minimum only when
                                        // that axis is resizable. Example: minWidth 250 px,
                                        // minResizeWidth 180 px with horizontal resize and density
                                        // 2.0 gives 180 / 2.0 = 90 dp; without horizontal resize
                                        // it gives 250 / 2.0 = 125 dp.
                                        val minWidth =
                                            info.minWidth.coerceAtMost(if (info.resizeMode and AppWidgetProviderInfo.RESIZE_HORIZONTAL != 0) info.minResizeWidth else Int.MAX_VALUE)
                                        val minHeight =
                                            info.minHeight.coerceAtMost(if (info.resizeMode and AppWidgetProviderInfo.RESIZE_VERTICAL != 0) info.minResizeHeight else Int.MAX_VALUE)
                                        size = DpSize(Dp(minWidth / metrics.density), Dp(minHeight / metrics.density))
                                    }
                                    sizeState.value = size
                                    // Options are fetched only when the session has none yet, so
                                    // existing options are not replaced.
                                    if ((options.value as Bundle?) == null) {
                                        options.value = appWidgetManager.getAppWidgetOptions(widgetId.appWidgetId)
                                    }
                                }
                                if (loaded != null) {
                                    session.glanceState.value = loaded
                                }
                                // Marks the produced state true in the same snapshot, so observers
                                // see it together with the size, options and loaded state.
                                scope.value = true
                            } finally {
                                // Restores the previous snapshot before apply, including when a
                                // step above throws.
                                StateSnapshot.restoreCurrent(previous)
                            }
                            // The nested changes reach the enclosing snapshot only through apply;
                            // check() is then called on its result.
                            nested.apply().check()
                        } finally {
                            // The nested snapshot is disposed on every path, including when apply
                            // or check throws.
                            nested.dispose()
                        }
                        return Unit
                    }
                }
                ErrorHelper.fail("Cannot create a mutable snapshot of an read-only snapshot")
                return null
            }
            (4).toByte() -> {
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val producer = this.arg1
                    // Starts empty and is handed, with the producer from arg1, to ProducerContext.
                    val reference = AtomicReference<Any?>(null)
                    val producerContext = ProducerContext(reference, producer)
                    // The block runs under withContext with producerContext added, so this step
                    // waits until the block and its children finish.
                    val block = WidgetRunBlock(arg2, arg0, arg3, null, 2) as suspend CoroutineScope.() -> Any?
                    label = true
                    if (suspend { withContext(producerContext, block) }.startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            (5).toByte() -> {
                val captured: Any?
                if (label) {
                    captured = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val handler = this.arg0 as ScrollCaptureHandler
                    val session = this.arg1 as ScrollCaptureSession
                    val rect = this.arg2 as Rect
                    // Converts the Android rectangle to a PixelRect with the same four edges for
                    // the capture handler.
                    val area = PixelRect(rect.left, rect.top, rect.right, rect.bottom)
                    label = true
                    captured = handler.captureImage(session, area, this)
                    if (captured === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                (this.arg3 as Consumer<Rect>).accept(RectConverter.toAndroidRect(captured as PixelRect))
                return Unit
            }
            (6).toByte() -> {
                val shared = this.arg2 as kotlinx.coroutines.flow.i
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // Ordinal 0 collects arg1 with shared as the collector and is the only case
                    // that suspends. Ordinal 1 does nothing. Ordinal 2 either resets the replay
                    // cache or emits arg3. Any other ordinal goes to BranchErrors.noMatch.
                    val ordinal = (this.arg0 as ShareCommand).ordinal
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal != 2) {
                                BranchErrors.noMatch()
                                return null
                            }
                            // FlowSentinels.NO_VALUE in arg3 means there is no value to emit, so
                            // the replay cache is reset instead of calling tryEmit.
                            if (arg3 === FlowSentinels.NO_VALUE) {
                                shared.resetReplayCache()
                            } else {
                                shared.tryEmit(arg3)
                            }
                        }
                    } else {
                        val upstream = this.arg1 as kotlinx.coroutines.flow.a
                        label = true
                        if (upstream.collect(shared, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                }
                return Unit
            }
            (7).toByte() -> {
                val context = this.arg0 as Context
                val receiver: StateReceiver
                var outcome: Any? = null
                if (label) {
                    receiver = this.arg1 as StateReceiver
                    try {
                        outcome = result.getOrThrow()
                    } catch (e: Throwable) {
                        context.unregisterReceiver(receiver)
                        throw e
                    }
                } else {
                    result.getOrThrow()
                    // The callback receives the invocation value stored in arg1 by create and the
                    // listener in arg3. Right after registration, sendCurrent pushes the current
                    // state, so the listener has a value before the action runs.
                    val callback = ReceiverCallback(arg1, arg3, 12)
                    receiver = StateReceiver(callback)
                    context.registerReceiver(receiver, StateReceiver.FILTER)
                    try {
                        receiver.sendCurrent(context)
                        val action = this.arg2 as SuspendAction
                        // Keeps the receiver in arg1 so a resumption can unregister it.
                        arg1 = receiver
                        label = true
                        outcome = action.invoke(this)
                    } catch (e: Throwable) {
                        // The receiver is unregistered on every exit: a throw before suspension, a
                        // failed resumption, and normal completion below.
                        context.unregisterReceiver(receiver)
                        throw e
                    }
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                context.unregisterReceiver(receiver)
                // The body's result is the action's result.
                return outcome
            }
            (8).toByte() -> {
                val continuation: Continuation<Any?>
                val outcome: Any?
                if (label) {
                    continuation = this.arg0 as Continuation<Any?>
                    outcome = result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // The dispatcher is taken from the scope that create placed in arg0.
                    val dispatcher = (this.arg0 as CoroutineScope).coroutineContext[InterceptorKeys.KEY] as CoroutineDispatcher
                    val database = this.arg1 as androidx.room.r
                    // The context is built in layers: the dispatcher, then a TransactionMarker
                    // bound to it, then a TransactionIdElement carrying i_2 from the object in
                    // arg1.
                    val withMarker = dispatcher + TransactionMarker(dispatcher)
                    val transactionId = database.i_2
                    val transactionContext = withMarker + TransactionIdElement(withMarker, transactionId)
                    continuation = this.arg2 as Continuation<Any?>
                    val block = this.arg3 as suspend CoroutineScope.() -> Any?
                    arg0 = continuation
                    label = true
                    outcome = suspend { withContext(transactionContext, block) }.startCoroutineUninterceptedOrReturn(this)
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // The block's result goes to the continuation captured in arg2, while this
                // coroutine itself completes with Unit. On failure getOrThrow throws first, so
                // that continuation is not resumed here.
                continuation.resumeWith(Result.success(outcome))
                return Unit
            }
            (9).toByte() -> {
                val throwable = this.arg2 as Throwable
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    val session = this.arg1 as SessionBase
                    val context = this.arg0 as Context
                    label = true
                    // The failure flag is set before the session is notified. Whether or not
                    // onCompositionError suspends, the effect scope in arg3 is then cancelled with
                    // a cancellation exception wrapping the original error.
                    session.compositionFailed.set(true)
                    (session as WidgetSession).onCompositionError(context, throwable)
                }
                (this.arg3 as EffectScope).cancel(
                    SharedFunctions.cancellationException("Error in composition effect coroutine", throwable)
                )
                return Unit
            }
            (10).toByte() -> {
                val pointerScope = this.arg1
                if (label) {
                    result.getOrThrow()
                } else {
                    result.getOrThrow()
                    // PressScope wraps the pointer scope from arg1. awaitEachGesture runs
                    // TapGestureBlock once per gesture with the invocation value from arg0 and the
                    // captured arg2 and arg3.
                    val pressScope = PressScope(pointerScope)
                    val block = TapGestureBlock(arg0, arg2, arg3, pressScope, null)
                    label = true
                    if (SharedFunctions.awaitEachGesture(pointerScope, block, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            else -> {
                // label is not consulted here: each resumption re-enters at the top and reads the
                // deadline again, so a deadline moved later in state delays the timeout.
                val state = this.arg0 as TimeoutState
                result.getOrThrow()
                var outcome: Any?
                do {
                    val deadline = (state.deadline.get() as Number).toLong()
                    if (deadline <= System.currentTimeMillis()) {
                        val scope = this.arg2 as CoroutineScope
                        // arg3 must be non-null; its hash code becomes the id in the timeout
                        // exception that cancels the scope in arg2.
                        val hashCode = arg3!!.hashCode()
                        scope.cancel(BlockTimeoutException(hashCode, "Timed out of executing block."))
                        return Unit
                    }
                    val remaining = state.remaining()
                    label = true
                    // Rounds a positive remaining time up to whole milliseconds.
                    val delayMillis = when (remaining.isPositive()) {
                        // Example: 1.5 ms remaining plus 0.999999 ms is 2.499999 ms, which gives
                        // 2; exactly 2 ms gives 2.999999, which still gives 2.
                        true -> (remaining + DurationUtils.toDuration(999999L, DurationUnit.NANOSECONDS)).inWholeMilliseconds
                        // A zero or negative remaining time gives delay(0), and the loop then
                        // re-checks the deadline.
                        false -> 0L
                    }
                    outcome = suspend { delay(delayMillis) }.startCoroutineUninterceptedOrReturn(this)
                    if (outcome !== COROUTINE_SUSPENDED) {
                        outcome = Unit
                    }
                } while (outcome !== COROUTINE_SUSPENDED)
                // The loop exits only by returning Unit after a timeout or by reaching here after
                // delay suspends; the watchdog then waits to be resumed.
                return COROUTINE_SUSPENDED
            }
        }
    }
}
