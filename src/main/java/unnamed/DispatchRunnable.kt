/*
 * Runs one of several actions on a single payload, chosen by opcode. Each branch casts the payload
 * to the type it expects and acts on it. The actions include updating a bandwidth meter on a
 * network type change, driving process lifecycle events, releasing video surfaces, applying queued
 * text input commands, quitting a thread and reporting a timeout error. Opcode 12 posts a second
 * instance with opcode 10 to show the soft keyboard, so one run can schedule another.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.ui.PlayerView
import com.google.common.base.Ascii
import com.google.common.base.Preconditions
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * A payload whose type does not match the branch chosen by opcode fails its cast with
 * ClassCastException. Any opcode outside 0 to 14 takes the last branch, which expects a
 * TaggedAction.
 */
class DispatchRunnable(
    val payload: Any,
    val opcode: Byte
) : Runnable {

    // The opcode selects which action is performed on the payload.
    override fun run() {
        when (opcode.toInt()) {
            0 -> {
                val listener = payload as NetworkTypeListener
                // Nothing happens when callbackRef yields null.
                val callback = listener.callbackRef.get() as BandwidthCallback?
                if (callback != null) {
                    val state = listener.networkMonitor.networkType()
                    val meter = callback.meter
                    // Every read and write of the meter's fields in this branch happens while
                    // holding the meter's monitor.
                    synchronized(meter) {
                        val current = meter.networkType
                        // The update runs only when the stored type is 0 or resetOnNetworkChange
                        // is set, and only if the type changed or countryCode is still null. For
                        // example, with current 0 and state equal to current, it still proceeds
                        // while countryCode is null.
                        if ((current == 0 || meter.resetOnNetworkChange) && (current != state || meter.countryCode == null)) {
                            meter.networkType = state
                            // For states 0, 1 and 8 only the new type is stored; the estimate and
                            // the counters keep their values.
                            if (state != 1 && state != 0 && state != 8) {
                                // The country code is resolved once and then reused. It is the
                                // network country ISO from the telephony service, uppercased, or
                                // failing that the default locale's country, uppercased.
                                if (meter.countryCode == null) {
                                    val context: Context? = meter.context
                                    val deviceInfo = DeviceInfo.summary
                                    var countryCode: String? = null
                                    if (context != null) {
                                        val telephonyManager = context.getSystemService("phone") as TelephonyManager?
                                        if (telephonyManager != null) {
                                            val networkCountryIso = telephonyManager.networkCountryIso
                                            if (!TextUtils.isEmpty(networkCountryIso)) {
                                                countryCode = Ascii.toUpperCase(networkCountryIso)
                                            }
                                        }
                                    }
                                    meter.countryCode = countryCode ?: Ascii.toUpperCase(Locale.getDefault().country)
                                }
                                // A fresh estimate for the new type replaces the old one before it
                                // is reported.
                                meter.bitrateEstimate = meter.initialBitrate(state)
                                val now = meter.clock.elapsedMs()
                                // Elapsed time counts only while transfers are active. For
                                // example, activeTransfers 2, sampleStartMs 1000 and now 1600
                                // report 600 ms along with sampleBytes, while 0 active transfers
                                // report 0.
                                val elapsedMs = if (meter.activeTransfers > 0) (now - meter.sampleStartMs).toInt() else 0
                                meter.notifySample(elapsedMs, meter.sampleBytes, meter.bitrateEstimate)
                                // A new sample window starts now with all byte and time totals
                                // cleared, so nothing measured before the change feeds later
                                // estimates.
                                meter.sampleStartMs = now
                                meter.sampleBytes = 0L
                                meter.totalBytes = 0L
                                meter.totalElapsedMs = 0L
                                val percentile = meter.percentile
                                // The percentile's samples are dropped, together with sortOrder
                                // set to -1 and a zero index and weight.
                                percentile.samples.clear()
                                percentile.sortOrder = -1
                                percentile.nextSampleIndex = 0
                                percentile.totalWeight = 0
                            }
                        }
                    }
                }
            }
            1 -> {
                val counter = payload as PendingCounter
                counter.count--
            }
            2 -> {
                val task = payload as DeferredTask
                task.perform()
            }
            3 -> {
                val playerView = payload as PlayerView
                playerView.invalidate()
            }
            4 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.registry
                // ON_PAUSE is sent only when resumedCounter is 0, and pauseSent records that it
                // was sent.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP follows only when startedCounter is 0 and a pause was sent, in this run
                // or an earlier one, so stop is never sent before pause.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            5 -> {
                val rippleView = payload as RippleView
                RippleView.`setRippleState$lambda$1`(rippleView)
            }
            6 -> {
                val w = payload as androidx.media3.transformer.w
                // j receives a 16 by 16 ARGB_8888 bitmap filled with black.
                val bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.BLACK)
                w.j(bitmap)
            }
            7 -> {
                val updater = payload as StateUpdater
                updater.update()
            }
            8 -> {
                val task = payload as androidx.media3.transformer.v
                try {
                    // The steps below run only while d.v is false. Any RuntimeException along the
                    // way is wrapped by p.a with code 1000 and handed to d.e.
                    if (!task.d.v) {
                        task.d.i()
                        // c accumulates d.x before d.n is replaced below.
                        task.c += task.d.x
                        task.d.n.a()
                        task.d.l = false
                        // m steps to the next entry of d.a and wraps to 0 at its size, and r grows
                        // on each wrap. For example, with 3 entries m goes from 2 to 0 and r rises
                        // by one.
                        task.d.m++
                        if (task.d.m == task.d.a.size) {
                            task.d.m = 0
                            task.d.r++
                        }
                        val h = task.d.a[task.d.m] as androidx.media3.transformer.h
                        // A new d.n is built from entry m with the current thread's Looper and
                        // started at once. checkNotNull throws if this thread has no Looper, and
                        // the catch below turns that into an error for d.e.
                        task.d.n = task.d.c.a(h, Preconditions.checkNotNull(Looper.myLooper()), task.d, task.d.d)
                        task.d.n.start()
                    }
                } catch (e: RuntimeException) {
                    task.d.e(androidx.media3.transformer.p.a(e, 1000))
                }
            }
            9 -> {
                val delivery = payload as EventDelivery
                val receiver = delivery.target as EventReceiver
                receiver.handler.dispatch(delivery.event)
            }
            10 -> {
                val view = payload as View
                val context = view.context
                // Asks the view's InputMethodManager to show the soft keyboard. Opcode 12 posts
                // this step once it has found a view with window focus.
                val imm = context.getSystemService("input_method") as InputMethodManager
                imm.showSoftInput(view, 0)
            }
            11 -> {
                val owner = payload as VideoSurfaceOwner
                val surface: Surface? = owner.surface
                if (surface != null) {
                    // Each listener's player has its video surface set to null before the surface
                    // is released below.
                    for (listener in owner.listeners as CopyOnWriteArrayList<SurfaceListener>) {
                        val playerListener = listener as PlayerSurfaceListener
                        playerListener.player.setVideoSurface(null)
                    }
                }
                val texture: SurfaceTexture? = owner.surfaceTexture
                // Whichever of texture and surface exist are released, and both fields are
                // cleared, so a second run finds nothing left to release.
                texture?.release()
                surface?.release()
                owner.surfaceTexture = null
                owner.surface = null
            }
            12 -> {
                val controller = payload as TextInputController
                val inputMethod = controller.inputMethod
                controller.pendingRunnable = null
                val commands = controller.commands
                val view = controller.view
                // When this view is not focused and the focused view is a text editor, the queued
                // commands are dropped without acting on any of them.
                if (!view.isFocused && (view.rootView.findFocus()?.onCheckIsTextEditor() == true)) {
                    commands.clear()
                    return
                }
                // Two flags fold the whole queue into one outcome. Null means no command set a
                // flag, and later commands override earlier ones.
                val restartFlag = Ref.ObjectRef<Boolean?>()
                val keyboardFlag = Ref.ObjectRef<Boolean?>()
                val content = commands.content
                val size = commands.size
                for (index in 0 until size) {
                    val command = content[index] as TextInputCommand
                    when (command.ordinal) {
                        0 -> {
                            restartFlag.element = true
                            keyboardFlag.element = true
                        }
                        1 -> {
                            restartFlag.element = false
                            keyboardFlag.element = false
                        }
                        2, 3 -> {
                            // Ordinals 2 and 3 set the keyboard flag unless restart is already
                            // false. For example, ordinal 1 followed by ShowKeyboard leaves the
                            // keyboard flag false.
                            if (restartFlag.element != false) {
                                keyboardFlag.element = command === TextInputCommand.ShowKeyboard
                            }
                        }
                        else -> {
                            // Any other ordinal reaches BranchFailure.raise, and the method
                            // returns without clearing the queue or acting on it.
                            BranchFailure.raise()
                            return
                        }
                    }
                }
                commands.clear()
                // Input is restarted before the keyboard change when the flag is true, and after
                // it when the flag is false.
                if (restartFlag.element == true) {
                    (inputMethod.imm as Lazy<InputMethodManager>).value.restartInput(inputMethod.view as View)
                }
                val showKeyboard = keyboardFlag.element
                if (showKeyboard != null) {
                    if (showKeyboard) {
                        val keyboard = (inputMethod.keyboardHost as KeyboardHost).controller as KeyboardController
                        val windowView = keyboard.windowView as View?
                        val targetView = keyboard.targetView as View?
                        if (windowView != null && Build.VERSION.SDK_INT < 33) {
                            val inputMethodManager = windowView.context.getSystemService("input_method") as InputMethodManager
                            inputMethodManager.isActive
                        }
                        val insetsController = windowView?.windowInsetsController
                        if (insetsController != null) {
                            insetsController.show(WindowInsets.Type.ime())
                        }
                        // The view to post to is the target itself, after it requests focus, when
                        // it is a text editor or in edit mode. Otherwise it is the currently
                        // focused view, falling back to the content root.
                        if (targetView != null) {
                            var focusView: View?
                            if (!targetView.isInEditMode && !targetView.onCheckIsTextEditor()) {
                                focusView = targetView.rootView.findFocus()
                            } else {
                                targetView.requestFocus()
                                focusView = targetView
                            }
                            if (focusView == null) {
                                focusView = targetView.rootView.findViewById<View>(android.R.id.content)
                            }
                            // Showing through InputMethodManager is deferred by posting opcode 10,
                            // and only if the chosen view has window focus.
                            if (focusView != null && focusView.hasWindowFocus()) {
                                focusView.post(DispatchRunnable(focusView, 10.toByte()))
                            }
                        }
                    } else {
                        val keyboard = (inputMethod.keyboardHost as KeyboardHost).controller as KeyboardController
                        val windowView = keyboard.windowView as View?
                        val targetView = keyboard.targetView as View?
                        val insetsController = windowView?.windowInsetsController
                        if (insetsController != null) {
                            // controllable starts false and is read right after ImeInsetsListener
                            // is added. While it reads false, the keyboard is also hidden through
                            // InputMethodManager with the window token. The listener is then
                            // removed before the insets controller hides the IME.
                            val controllable = AtomicBoolean(false)
                            val listener = ImeInsetsListener(controllable)
                            insetsController.addOnControllableInsetsChangedListener(listener)
                            if (!controllable.get() && windowView != null) {
                                val inputMethodManager = windowView.context.getSystemService("input_method") as InputMethodManager
                                inputMethodManager.hideSoftInputFromWindow(windowView.windowToken, 0)
                            }
                            insetsController.removeOnControllableInsetsChangedListener(listener)
                            insetsController.hide(WindowInsets.Type.ime())
                        } else if (targetView != null) {
                            val inputMethodManager = targetView.context.getSystemService("input_method") as InputMethodManager
                            val token = targetView.windowToken
                            inputMethodManager.hideSoftInputFromWindow(token, 0)
                        }
                    }
                }
                if (restartFlag.element == false) {
                    (inputMethod.imm as Lazy<InputMethodManager>).value.restartInput(inputMethod.view as View)
                }
            }
            13 -> {
                val thread = payload as HandlerThread
                // The looper finishes messages already due before it stops, and drops those
                // scheduled for later.
                thread.quitSafely()
            }
            14 -> {
                val vsync = payload as VsyncHandler
                // The handler registers itself as the callback for the next vsync.
                vsync.choreographer.postVsyncCallback(vsync)
            }
            else -> {
                val action = payload as TaggedAction
                val transformer = action.target as androidx.media3.transformer.x
                // Builds an IllegalStateException whose message includes timeout e in
                // milliseconds, then wraps it as a muxer error with code 7002.
                val timeout = transformer.e
                val events = TraceRegistry.events
                synchronized(TraceRegistry::class.java) {}
                val msg = "Abort: no output sample written in the last ${timeout} milliseconds. DebugTrace: \"Tracing disabled\""
                val error = IllegalStateException(msg)
                val wrapped = androidx.media3.transformer.p("Muxer error", error, 7002, 0)
                val errorCallback = transformer.s
                // s receives the error when it is set; otherwise q.a gets it together with a
                // freshly built result.
                if (errorCallback != null) {
                    errorCallback.onError(wrapped)
                } else {
                    transformer.q.a(ResultBuilder().build(), wrapped)
                }
            }
        }
    }
}
