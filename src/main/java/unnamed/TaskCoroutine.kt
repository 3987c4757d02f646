/*
 * Packs many small suspend jobs into one function type, with kind choosing the job and target cast
 * to the object that job needs. invoke dispatches on kind on each call. Most branches ignore arg
 * and return Unit, while kind 8 and any kind outside 0 to 12 return their callee's result. The
 * no-argument constructor builds kind 7 with no target, the only branch that reads arg, which must
 * be a CoroutineScope. A target of the wrong type for its kind fails at the cast with a
 * ClassCastException.
 */
package unnamed

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class TaskCoroutine(private val target: Any?, private val kind: Byte) : suspend (Any?) -> Any? {

    constructor() : this(null, 7)

    override suspend fun invoke(arg: Any?): Any? {
        return when (kind) {
            0.toByte() -> {
                (target as SuspendAction).execute()
                Unit
            }
            1.toByte() -> {
                (target as SourceFlow).collect(Collectors.collector)
                Unit
            }
            2.toByte() -> {
                SessionLauncher.launch(target as SessionStarter, null)
                Unit
            }
            3.toByte() -> {
                val handler = target as SessionHandler
                val request = SessionRequest(handler.config)
                // A failure to start the session is logged and swallowed instead of reaching the
                // caller.
                try {
                    handler.startSession(request)
                    Unit
                } catch (t: Throwable) {
                    Log.e("GlanceRemoteViewService", "Error when trying to start session for list items", t)
                }
            }
            4.toByte() -> {
                (target as SuspendThunk).invoke()
                Unit
            }
            5.toByte() -> {
                (target as androidx.room.j).c()
                Unit
            }
            6.toByte() -> {
                AnimationRunner.animate((target as FloatAnimationState).animatable, 0f,
                androidx.compose.animation.core.f.c(0f, 400f, 0.5f, 1, null),
                true, UpdateBlock(14.toByte()))
                Unit
            }
            7.toByte() -> {
                // This kind runs on the scope it is invoked with
                val scope = arg as CoroutineScope
                // The loop keeps calling t.b for as long as the scope's job stays active.
                while (scope.coroutineContext.isActive) {
                    androidx.compose.runtime.t.b(FrameBlock(7.toByte()))
                }
                Unit
            }
            // Unlike most kinds, this returns the loader's result as it is.
            8.toByte() -> {
                (target as DataLoader).load()
            }
            9.toByte() -> {
                kotlinx.coroutines.g.c(ScopeRunnerTask(target as ScopeRunner, null, 0.toByte()))
                Unit
            }
            10.toByte() -> {
                val editor = target as SelectionEditor
                var selectedText: androidx.compose.ui.text.a? = null
                // Cutting happens only for a non-empty selection in an editable field; otherwise
                // selectedText stays null, and the early return below skips the clipboard.
                if (!TextRanges.isCollapsed(editor.value().selection) && editor.isEditable()) {
                    selectedText = TextValueUtils.selectedText(editor.value())
                    val textBefore = TextValueUtils.textBeforeSelection(editor.value(), editor.value().annotatedString.n.length)
                    val textAfter = TextValueUtils.textAfterSelection(editor.value(), editor.value().annotatedString.n.length)
                    // The remaining text joins the parts before and after the selection, e.g.
                    // "hello world" with selection 6..11 becomes "hello " with the cursor at 6.
                    val builder = TextBuilder(textBefore)
                    builder.append(textAfter)
                    val remainingText = builder.build()
                    // A backwards selection has its start after its end; the cursor takes the lower offset.
                    val cursor = minOf(TextRanges.start(editor.value().selection), TextRanges.end(editor.value().selection))
                    val newTextFieldValue = SelectionEditor.createValue(
                                    remainingText,
                                    RangeFactory.create(cursor, cursor))
                    // The new value is reported first, then the handles are hidden and editState
                    // is marked changed.
                    editor.onValueChange.invoke(newTextFieldValue)
                    editor.setHandleState(HandleVisibility.None)
                    editor.editState.changed = true
                }
                if (selectedText == null) {
                    return Unit
                }
                // With no clipboard, the selected text is still removed from the field but is not
                // copied anywhere.
                val clipboard = editor.clipboard
                if (clipboard != null) {
                    val clipEntry = PlatformUtils.toClipEntry(selectedText)
                    (clipboard as AndroidClipboardAccess).
                    clipboardHolder.manager.setPrimaryClip(clipEntry.clipData)
                }
                Unit
            }
            11.toByte() -> {
                @Suppress("UNCHECKED_CAST")
                val block = target as suspend () -> Any?
                block.invoke()
                Unit
            }
            12.toByte() -> {
                (target as Awaiter).awaitDone()
                Unit
            }
            else -> {
                (target as Suspendable).perform()
            }
        }
    }
}
