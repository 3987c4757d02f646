/*
 * Routes a two-argument function reference to one of several behaviours picked by callbackKind,
 * casting the bound receiver and both arguments to the types that branch expects. Kinds 0 and 1
 * react to a flip between an old and a new PointerEventState on an attached node, acquiring or
 * releasing a stored ActiveHandle. Kind 1 also notifies a listener, launches work, refreshes
 * state, invalidates semantics and emits interactions. Kind 2 builds an IntArray of slot indices,
 * one per lane, and any other kind forwards to RoomTransactionRunner.execute.
 */
package unnamed

import androidx.compose.foundation.lazy.staggeredgrid.e
import androidx.room.r
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * callbackKind is fixed at construction, so one instance always runs the same branch, while the
 * other parameters go straight to FunctionReference, whose receiver each branch casts.
 */
class CallbackDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    private val callbackKind: Byte
) : FunctionReference(arity, receiver, owner, name, signature, flags), Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (callbackKind.toInt()) {
            0 -> {
                val oldState = p1 as PointerEventState
                val newState = p2 as PointerEventState
                val node = receiver as SelectableChipNode
                // Nothing happens on a detached node or when isActive() gives the same answer for
                // both states, so repeated events with no change neither acquire nor release a
                // second time.
                if (node.isAttached) {
                    val isPrimaryDown = newState.isActive()
                    if (isPrimaryDown != oldState.isActive()) {
                        if (isPrimaryDown) {
                            val handleRef = Ref.ObjectRef<ActiveHandle>()
                            NodeTraverser.observe(node, ToggleRecordLambda(handleRef, node))
                            // handleRef is read only after observe returns, so whatever
                            // ToggleRecordLambda stored in it becomes the handle, and a null
                            // leaves activeHandle null with nothing acquired.
                            val handle = handleRef.element
                            if (handle != null) {
                                handle.acquire()
                            }
                            node.activeHandle = handle
                        } else {
                            // Releasing before clearing keeps each acquire paired with one release
                            // when the state turns inactive.
                            val handle = node.activeHandle
                            if (handle != null) {
                                handle.release()
                            }
                            node.activeHandle = null
                        }
                    }
                }
                return Unit
            }

            1 -> {
                val oldState = p1 as PointerEventState
                val newState = p2 as PointerEventState
                val node = receiver as SessionStarter
                if (node.isAttached) {
                    val isPrimaryDown = newState.isActive()
                    if (isPrimaryDown != oldState.isActive()) {
                        // The listener hears about the flip before any coroutine or handle work
                        // starts.
                        node.onActiveChanged?.invoke(isPrimaryDown)

                        if (isPrimaryDown) {
                            node.coroutineScope().launch(block = TaskCoroutine(node, null, 2.toByte()))

                            val handleRef = Ref.ObjectRef<ActiveHandle>()
                            NodeTraverser.observe(node, ToggleSourceLambda(handleRef, node, 11.toByte()))
                            val handle = handleRef.element
                            if (handle != null) {
                                handle.acquire()
                            }
                            node.sourceHandle = handle

                            val parent = node.linkedNode
                            // On press the state is refreshed only when linkedNode exists and its
                            // node is attached, while a release always refreshes.
                            if (parent != null && parent.node().isAttached) {
                                node.refreshState()
                            }
                        } else {
                            val handle = node.sourceHandle
                            if (handle != null) {
                                handle.release()
                            }
                            node.sourceHandle = null
                            node.refreshState()
                        }

                        SemanticsUpdater.invalidate(node)

                        val interactionSource = node.interactionSource
                        if (interactionSource != null) {
                            val record = node.currentInteraction
                            if (isPrimaryDown) {
                                // Any record still open is released before the new one is emitted,
                                // so the interaction source never holds two unmatched presses.
                                if (record != null) {
                                    node.emitInteraction(interactionSource, InteractionRelease(record))
                                    node.currentInteraction = null
                                }
                                val newRecord = InteractionRecord()
                                node.emitInteraction(interactionSource, newRecord)
                                node.currentInteraction = newRecord
                            } else {
                                if (record != null) {
                                    node.emitInteraction(interactionSource, InteractionRelease(record))
                                    node.currentInteraction = null
                                }
                            }
                        }
                    }
                }
                return Unit
            }

            2 -> {
                val slotIndex = (p1 as Number).toInt()
                val spanCount = (p2 as Number).toInt()

                val gridItemsProvider = receiver as e
                val spanProvider = gridItemsProvider.e
                val resultArray = IntArray(spanCount)
                val layoutInfo = gridItemsProvider.d.value as GridLayoutState

                // A full-span slot returns itself for every lane, so slot 5 with 3 lanes gives [5,
                // 5, 5].
                if (layoutInfo.spanLookup.isFullSpan(slotIndex)) {
                    resultArray.fill(slotIndex)
                    return resultArray
                }

                spanProvider.ensureCapacity(slotIndex + spanCount)
                val currentLane = spanProvider.getLane(slotIndex)
                var maxLane = 0
                // Lanes -2 and -1 leave maxLane at 0, so the slot itself lands in lane 0, and
                // other lanes are capped at spanCount.
                if (currentLane != -2 && currentLane != -1) {
                    if (currentLane < 0) {
                        ExpectationChecker.report("Expected positive lane number, got $currentLane instead.")
                    }
                    maxLane = Math.min(currentLane, spanCount)
                }

                var currentSlot = slotIndex
                // Walks down from maxLane - 1, each lane's previous index seeding the next search,
                // so slot 5 in lane 1 with 3 lanes sets result[0] to findPreviousIndex(5, 0). Once
                // -1 comes back, every lower lane is filled with -1 as well and the walk stops.
                for (i in maxLane - 1 downTo 0) {
                    currentSlot = spanProvider.findPreviousIndex(currentSlot, i)
                    resultArray[i] = currentSlot
                    if (currentSlot == -1) {
                        resultArray.fill(-1, toIndex = i)
                        break
                    }
                }

                resultArray[maxLane] = slotIndex
                var candidateSlot = slotIndex
                // Each higher lane takes the first slot after the previous candidate that
                // isAssignedTo it. The search is bounded by startIndex plus the size of the lanes
                // array, and that bound becomes the value when no slot matches.
                for (i in maxLane + 1 until spanCount) {
                    candidateSlot++
                    val keysCount = spanProvider.startIndex + (spanProvider.lanes as IntArray).size
                    var found = false
                    while (candidateSlot < keysCount) {
                        if (spanProvider.isAssignedTo(candidateSlot, i)) {
                            found = true
                            break
                        }
                        candidateSlot++
                    }
                    if (!found) {
                        candidateSlot = spanProvider.startIndex + (spanProvider.lanes as IntArray).size
                    }
                    resultArray[i] = candidateSlot
                }
                return resultArray
            }

            // Kind 3 and every other value pass the receiver, the block in p1 and the continuation
            // in p2 to RoomTransactionRunner.execute and return its result as is.
            3 -> {
                return RoomTransactionRunner.execute(
                    receiver as r,
                    p1 as Function1<Any?, Any?>,
                    p2 as Continuation<Any?>
                )
            }

            else -> {
                return RoomTransactionRunner.execute(
                    receiver as r,
                    p1 as Function1<Any?, Any?>,
                    p2 as Continuation<Any?>
                )
            }
        }
    }
}
