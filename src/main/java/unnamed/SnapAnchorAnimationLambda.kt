/*
 * Moves an anchored drag toward the value held in offset, looping until a pass ends without asking
 * for another. Each pass compares offset with the current value of animationState. A gap under
 * snapThreshold is dragged directly, while a larger one is stepped by snapThreshold and then
 * animated the rest of the way with a tween. The shared BooleanRef lets awaitAndCheck or
 * AnchorStepCallback request another pass.
 */
package unnamed

import androidx.compose.animation.core.tween
import kotlin.jvm.internal.Ref

class SnapAnchorAnimationLambda(
    private val offset: FloatHolder,
    private val animationState: Ref.ObjectRef<AnimationStateValue>,
    private val dragState: Ref.ObjectRef<AnchorDragState>,
    private val snapThreshold: Float,
    private val controller: AnchoredDragController,
    private val anchorDistance: Float,
    private val flingBehavior: FlingSpec
) : suspend (DragStepScope) -> Unit {

    override suspend fun invoke(scope: DragStepScope) {
        val shouldContinue = Ref.BooleanRef()
        shouldContinue.element = true

        while (shouldContinue.element) {
            // Cleared at the start of each pass so the loop ends unless something during this pass
            // sets it again.
            shouldContinue.element = false
            val positionDelta = offset.value - animationState.element.valueState.value
            val absoluteDelta = Math.abs(positionDelta)

            if (absoluteDelta < snapThreshold) {
                controller.dragBy(scope, positionDelta)
                shouldContinue.element = controller.awaitAndCheck(dragState, offset, flingBehavior, animationState, 50L)
            } else {
                // Steps exactly snapThreshold in the direction of the gap, so offset 100, value 0
                // and threshold 20 drag by 20 and copy the state with value 20.
                val snapFactor = Math.signum(positionDelta) * snapThreshold
                controller.dragBy(scope, snapFactor)

                val newAnimState = AnimationStateUtils.copyWithValue(
                    animationState.element,
                    animationState.element.valueState.value + snapFactor,
                    0.0f,
                    30
                )
                animationState.element = newAnimState

                // Continuing that example with anchorDistance 4, the remaining 80 gives a duration
                // of 20, and no result goes above 100.
                val duration = MathUtils.roundToInt(
                    Math.abs(newAnimState.valueState.value - offset.value) / anchorDistance
                ).coerceAtMost(100)

                val targetAnimState = animationState.element
                val targetValue = offset.value

                val onStep = AnchorStepCallback(controller, dragState, offset, flingBehavior, shouldContinue, 1.toByte())
                val previousValue = FloatHolder()
                previousValue.value = targetAnimState.valueState.value
                AnimationRunner.animateTo(
                    targetAnimState,
                    targetValue,
                    tween<Float>(durationMillis = duration, easing = androidx.compose.animation.core.i.b),
                    true,
                    AnimationFrameCallback(previousValue, controller, scope, onStep, 4.toByte())
                )

                // When the step callback has not already asked for another pass, awaitAndCheck
                // gets 50 minus the duration spent animating.
                if (!shouldContinue.element) {
                    shouldContinue.element = controller.awaitAndCheck(dragState, offset, flingBehavior, animationState, 50L - duration)
                }
            }
        }
    }
}
