package unnamed

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class TaskCoroutine(private val target: Any?, private val kind: Byte) : suspend (Any?) -> Any? {

    constructor() : this(null, 7)

    override suspend fun invoke(arg: Any?): Any? {
        return when (kind) {
            0.toByte() -> {
                // Kinds 0 to 12 each cast target to their own type, so a target of any other type
                // fails with a ClassCastException when invoked.
                val r = target as SuspendAction
                r.execute()
                Unit
            }
            1.toByte() -> {
                val r = target as SourceFlow
                r.collect(Collectors.collector)
                Unit
            }
            2.toByte() -> {
                val r = target as SessionStarter
                SessionLauncher.launch(r, null)
                Unit
            }
            3.toByte() -> {
                val r = target as SessionHandler
                val request = SessionRequest(r.config)
                try {
                    r.startSession(request)
                    Unit
                } catch (t: Throwable) {
                    // The failure is logged and not rethrown, so a failed session start does not
                    // cancel the calling coroutine.
                    Log.e("GlanceRemoteViewService", "Error when trying to start session for list items", t)
                }
            }
            4.toByte() -> {
                val r = target as SuspendThunk
                r.invoke()
                Unit
            }
            5.toByte() -> {
                // Kinds 8 and the default return the call's own result, while the other kinds
                // return Unit.
                val r = target as androidx.room.j
                r.c()
                Unit
            }
            6.toByte() -> {
                val r = target as FloatAnimationState
                // The animation always targets 0f from the current value of the animatable.
                AnimationRunner.animate(r.animatable, 0f,
                androidx.compose.animation.core.f.c(0f, 400f, 0.5f, 1, null),
                true, UpdateBlock(14.toByte()))
                Unit
            }
            7.toByte() -> {
                // This kind runs on the scope it is invoked with
                val r = arg as CoroutineScope
                // This loops until the scope is cancelled, so it only ends through cancellation.
                while (r.coroutineContext.isActive) {
                    val jf = FrameBlock(7.toByte())
                    androidx.compose.runtime.t.b(jf)
                }
                Unit
            }
            8.toByte() -> {
                val r = target as DataLoader
                r.load()
            }
            9.toByte() -> {
                val r = target as ScopeRunner
                kotlinx.coroutines.g.c(ScopeRunnerTask(r, null, 0.toByte()))
                Unit
            }
            10.toByte() -> {
                val r = target as SelectionEditor
                var selectedText: androidx.compose.ui.text.a? = null
                // A collapsed selection or a non-editable field leaves the value untouched and
                // skips the clipboard.
                if (!TextRanges.isCollapsed(r.value().selection) && r.isEditable()) {
                    // The selected text must be captured before onValueChange replaces the value
                    // it is read from.
                    selectedText = TextValueUtils.selectedText(r.value())
                    val editingBufferWithUpdatedSelection = TextValueUtils.textBeforeSelection(r.value(), r.value().annotatedString.n.length)
                    val preparedSelectionState = TextValueUtils.textAfterSelection(r.value(), r.value().annotatedString.n.length)
                    val ltyTextFieldBufferWithSelection = TextBuilder(editingBufferWithUpdatedSelection)
                    ltyTextFieldBufferWithSelection.append(preparedSelectionState)
                    val textFieldFromDeleteIfSelected = ltyTextFieldBufferWithSelection.build()
                    // A backwards selection has its start after its end; the cursor takes the lower offset.
                    val cursor = minOf(TextRanges.start(r.value().selection), TextRanges.end(r.value().selection))
                    val newTextFieldValue = SelectionEditor.createValue(
                                    textFieldFromDeleteIfSelected,
                                    RangeFactory.create(cursor, cursor))
                    r.onValueChange.invoke(newTextFieldValue)
                    r.setHandleState(HandleVisibility.None)
                    r.editState.changed = true
                }
                if (selectedText == null) {
                    return Unit
                }
                val newTextClipboardService = r.clipboard
                // With no clipboard, the text is still deleted but never copied.
                if (newTextClipboardService != null) {
                    val awtClipboardEntry = PlatformUtils.toClipEntry(selectedText)
                    (newTextClipboardService as AndroidClipboardAccess).
                    clipboardHolder.manager.setPrimaryClip(awtClipboardEntry.clipData)
                }
                Unit
            }
            11.toByte() -> {
                @Suppress("UNCHECKED_CAST")
                val r = target as suspend () -> Any?
                r.invoke()
                Unit
            }
            12.toByte() -> {
                val r = target as Awaiter
                r.awaitDone()
                Unit
            }
            else -> {
                val r = target as Suspendable
                r.perform()
            }
        }
    }
}
